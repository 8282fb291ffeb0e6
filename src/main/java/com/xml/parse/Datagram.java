/*
 * Wraps a parsed XML response and answers path queries relative to its root element, turning
 * failures into "" or an empty list. The header and body getters prefix a cleaned path with
 * ./header/ or ./body/ and pass it to text, which adds /text() and asks XPath for the value. The
 * list getters go through items, which turns each matched element into a map of its child
 * elements. getStrFas instead searches the whole document by tag name.
 */
package com.xml.parse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 服务器 XML 报文。根元素名称任意，路径都从 "." 开始：
 * <pre>
 * &lt;datagram&gt;
 *   &lt;header&gt;&lt;succeed&gt;true&lt;/succeed&gt;&lt;errMsg/&gt;&lt;/header&gt;   核心接口的报文头
 *   &lt;body&gt;...&lt;/body&gt;                                      核心接口的数据，可嵌套
 *   &lt;success&gt;true&lt;/success&gt;&lt;list&gt;..&lt;/list&gt;&lt;list&gt;..&lt;/list&gt;     钱包接口：字段直接在根下
 * &lt;/datagram&gt;
 * </pre>
 * 构造和所有取值方法都不抛异常：非法 XML、JSON、空串或 null 得到一个空报文；不存在的节点返回
 * ""（不是 null），列表方法返回空列表。取到的文本去掉首尾空白。
 */
public class Datagram {

	private final Document document;
	private final Node root;

	public Datagram(String xml) {
		Document doc = null;
		try {
			doc = DomUtil.xmlParse(xml);
		} catch (Throwable e) {
			doc = null;
		}
		document = doc;
		// A null root marks the datagram as invalid. text and items check it before doing any
		// lookup.
		root = doc == null ? null : doc.getDocumentElement();
	}

	/** 解析是否得到了根元素（非法或空的输入为 false） */
	public boolean isValid() {
		return root != null;
	}

	/** 根元素，解析失败时为 null */
	public Node getRoot() {
		return root;
	}

	/** 报文头字段：./header/name */
	public String getHeader(String name) {
		return text("./header/" + clean(name));
	}

	/** 报文头 succeed 为 "true"（不区分大小写） */
	public boolean getSucceed() {
		// A missing header field reads as "", so an absent succeed counts as failure.
		return "true".equalsIgnoreCase(getHeader("succeed"));
	}

	/** 报文头中的错误信息 errMsg */
	public String getErrMsg() {
		return getHeader("errMsg");
	}

	/** 报文体字段：./body/path，path 可含多级，如 "posMerchantFee/feeType" */
	public String get(String path) {
		return text("./body/" + clean(path));
	}

	/** 根元素的直接子元素（无 body 的报文）：./name */
	public String getNOBody(String name) {
		return text("./" + clean(name));
	}

	/** 整个文档中按文档顺序第一个名为 name 的元素的文本 */
	public String getStrFas(String name) {
		try {
			if (document == null || Tools.isStrEmpty(name))
				return "";
			NodeList list = document.getElementsByTagName(name);
			if (list.getLength() == 0)
				return "";
			// Searches at any depth, so whichever matching element comes first in document order
			// wins, whether it sits in the header or the body.
			return XPath.getText(list.item(0)).trim();
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * 根下 path 所指的每个节点（重复的同名兄弟元素即列表项）各得一个 Map：子元素名 → 子元素文本。
	 * 没有匹配时返回空列表。
	 */
	public List<Map<String, String>> getItemsItem(String path) {
		return items("./" + clean(path));
	}

	/** 同 {@link #getItemsItem(String)}，但路径相对于 ./body/，如 "terminal/entry" */
	public List<Map<String, String>> getBodyItemsItem(String path) {
		return items("./body/" + clean(path));
	}

	private String text(String path) {
		if (root == null)
			return "";
		try {
			String last = path.substring(path.lastIndexOf('/') + 1);
			// Paths already ending in text() or an attribute step are used as they are. Example:
			// "./body/a/@id" stays unchanged, while "./header/succeed" becomes
			// "./header/succeed/text()".
			String express = (last.equals("text()") || last.startsWith("@")) ? path : path + "/text()";
			// 中间节点缺失时 XPath 抛 NullPointerException，这里统一当作 ""
			String value = XPath.get(express, root);
			return value == null ? "" : value.trim();
		} catch (Throwable e) {
			return "";
		}
	}

	private List<Map<String, String>> items(String path) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		if (root == null)
			return result;
		try {
			List<Node> nodes = XPath.getNodes(path, root);
			if (nodes == null)
				return result;
			for (Node node : nodes) {
				// Matches that are not elements are skipped and add no entry.
				if (!(node instanceof Element))
					continue;
				Map<String, String> map = new LinkedHashMap<String, String>();
				NodeList children = node.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					// Only element children become entries. When a child name repeats, the later
					// value overwrites the earlier one but keeps the first one's position in the
					// map.
					if (child.getNodeType() == Node.ELEMENT_NODE)
						map.put(child.getNodeName(), XPath.getText(child).trim());
				}
				result.add(map);
			}
		} catch (Throwable e) {
			// 保留已解析的项
		}
		return result;
	}

	/** 去掉首尾的 "/" 和空白，null 变为 "" */
	private static String clean(String path) {
		if (path == null)
			return "";
		String p = path.trim();
		// Example: " /fee/type/ " becomes "fee/type", so a leading slash does not produce
		// "./body//fee/type".
		while (p.startsWith("/"))
			p = p.substring(1);
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p;
	}
}
