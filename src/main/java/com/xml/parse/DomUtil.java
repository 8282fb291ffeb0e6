/*
 * Parses XML strings or streams into DOM Documents with a builder that ignores namespaces and
 * comments, does no validation, and has external entity and DTD loading turned off where the
 * parser supports those features. The string overload strips a BOM and surrounding whitespace,
 * rejects text that does not start with "<", rewrites any declared encoding to UTF-8 and passes
 * the bytes to the stream overload. Each parse failure becomes null.
 */
package com.xml.parse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * DOM 解析工具：把 XML 解析成 W3C Document。解析失败时返回 null，从不抛异常。
 */
public class DomUtil {

	/** 不向 stderr 打印 "[Fatal Error]"，错误统一由返回 null 表示 */
	private static final ErrorHandler SILENT = new ErrorHandler() {
		@Override
		public void warning(SAXParseException e) {
		}

		@Override
		public void error(SAXParseException e) throws SAXParseException {
			// Rethrowing makes recoverable errors abort the parse as well, so xmlParse returns
			// null instead of a partly built document.
			throw e;
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXParseException {
			throw e;
		}
	};

	/**
	 * 解析输入流（编码取自 XML 声明，缺省 UTF-8）。流为空或内容不是合法 XML 时返回 null。
	 * 流由调用者关闭。
	 */
	public static Document xmlParse(InputStream inputStream) {
		if (inputStream == null)
			return null;
		try {
			// A fresh factory and builder are made on every call, so no parser state is shared
			// between calls.
			DocumentBuilder builder = newFactory().newDocumentBuilder();
			builder.setErrorHandler(SILENT);
			return builder.parse(inputStream);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 解析字符串。会去掉开头的 BOM 和空白；空串或非 XML（例如 JSON）返回 null。
	 */
	public static Document xmlParse(String xml) {
		if (xml == null)
			return null;
		String text = xml;
		// A leading BOM would otherwise make the startsWith("<") check fail.
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
			text = text.substring(1);
		text = text.trim();
		if (!text.startsWith("<"))
			return null;
		// 字符串已经是字符，声明里的 encoding 不再适用：统一以 UTF-8 字节交给解析器
		text = text.replaceFirst("^<\\?xml([^?]*?)encoding\\s*=\\s*([\"'])[^\"']*\\2", "<?xml$1encoding=$2UTF-8$2");
		try {
			return xmlParse(new ByteArrayInputStream(text.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not reached in practice.
			return null;
		}
	}

	private static DocumentBuilderFactory newFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		factory.setIgnoringComments(true);
		// 不加载外部实体和外部 DTD（不支持该特性的解析器忽略即可）
		setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			// Any failure here is ignored so that the factory is still returned.
			factory.setExpandEntityReferences(false);
		} catch (Exception e) {
		}
		return factory;
	}

	private static void setFeature(DocumentBuilderFactory factory, String name, boolean value) {
		try {
			factory.setFeature(name, value);
		} catch (Exception e) {
		}
	}
}
