/*
 * Evaluates the bracketed filter part of a path step against a DOM node. getBracketExp extracts
 * the text between the first bracket and its matching close, honouring nesting. isExpNode
 * interprets that text as a position, as a test that an attribute or child exists, or as an
 * equality or inequality check against an attribute, the node's own text, or a child element's
 * text.
 */
package com.xml.parse;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath 路径段里的方括号过滤表达式，例如 {@code item[@type="1"]}、{@code item[name=abc]}、
 * {@code item[2]}。
 */
public class Express {

	/**
	 * 取 src 中第一个 open 与其配对的 close 之间的文本（支持嵌套）。没有 open 字符、或括号不
	 * 配对时返回 defVal；XPath 传 ""，所以没有方括号的名字得到 ""。
	 */
	public static String getBracketExp(String src, String defVal, char open, char close) {
		if (src == null)
			return defVal;
		int start = src.indexOf(open);
		if (start < 0)
			return defVal;
		int depth = 0;
		// Counting depth skips inner pairs. Example: for "a[b[1]]/c", the depth goes 1, 2, 1, 0
		// and the result is "b[1]".
		for (int i = start; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c == open) {
				depth++;
			} else if (c == close) {
				depth--;
				if (depth == 0)
					return src.substring(start + 1, i).trim();
			}
		}
		return defVal;
	}

	/**
	 * 节点是否满足过滤表达式。exp 为 null 或 "" 表示不过滤（总是 true）。支持的形式：
	 * <ul>
	 * <li>{@code 3}：同名兄弟节点中的第 3 个（从 1 起）</li>
	 * <li>{@code @attr}：有该属性</li>
	 * <li>{@code @attr=v}、{@code @attr==v}、{@code @attr!=v}：属性值比较（v 可带单/双引号）</li>
	 * <li>{@code name=v}、{@code name!=v}：子元素 name 的文本比较</li>
	 * <li>{@code text()=v}：节点自身文本比较</li>
	 * </ul>
	 * 无法识别的表达式返回 false。
	 */
	public static boolean isExpNode(Node node, String exp) {
		if (Tools.isStrEmpty(exp))
			return true;
		if (node == null)
			return false;
		String e = exp.trim();
		if (e.length() == 0)
			return true;

		// An all-digit filter is a 1-based position among same-named siblings, as in item[2].
		// isDigits allows at most nine digits, so parseInt cannot overflow.
		if (isDigits(e))
			return position(node) == Integer.parseInt(e);

		boolean negate = false;
		// "!=" is searched first so that its "=" is not taken as a plain equals. "==" is tried
		// before "=" so that opLen skips both characters.
		int op = e.indexOf("!=");
		int opLen = 2;
		if (op >= 0) {
			negate = true;
		} else {
			op = e.indexOf("==");
			if (op < 0) {
				op = e.indexOf('=');
				opLen = 1;
			}
		}

		String left = (op < 0 ? e : e.substring(0, op)).trim();
		// With no operator, the filter only tests that the attribute or child lookup returns
		// something other than null.
		if (op < 0) {
			if (left.startsWith("@"))
				return XPath.getAttr(node, left.substring(1)) != null;
			return XPath.getSubNode(node, left, null) != null;
		}
		String right = unquote(e.substring(op + opLen).trim());

		String actual;
		if (left.startsWith("@")) {
			actual = XPath.getAttr(node, left.substring(1));
		} else if (left.equals("text()") || left.equals(".")) {
			actual = XPath.getText(node);
		} else {
			Node sub = XPath.getSubNode(node, left, null);
			actual = sub == null ? null : XPath.getText(sub);
		}
		// A missing attribute or child counts as unequal: "!=" matches and "=" does not.
		if (actual == null)
			return negate;
		// Example: @type="1" splits into left "@type" and right 1, and it matches when the trimmed
		// attribute value equals "1".
		boolean equal = actual.trim().equals(right);
		return negate ? !equal : equal;
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) < '0' || s.charAt(i) > '9')
				return false;
		return s.length() > 0 && s.length() < 10;
	}

	/** 节点在父节点的同名子节点中的位置，从 1 起 */
	private static int position(Node node) {
		Node parent = node.getParentNode();
		// A node with no parent counts as position 1.
		if (parent == null)
			return 1;
		int pos = 0;
		NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			// Counts the siblings that share the node's name, up to and including the node itself.
			// Example: the third item among a, item, item, item gives 3.
			if (n.getNodeName().equals(node.getNodeName()))
				pos++;
			if (n == node)
				return pos;
		}
		// Returned when the node is not found among its parent's children, so no numeric filter
		// matches it.
		return -1;
	}

	private static String unquote(String s) {
		if (s.length() >= 2) {
			char a = s.charAt(0);
			char b = s.charAt(s.length() - 1);
			// Strips one pair of matching quotes only. Mismatched quotes, such as 'a", are left as
			// written.
			if ((a == '"' || a == '\'') && a == b)
				return s.substring(1, s.length() - 1);
		}
		return s;
	}
}
