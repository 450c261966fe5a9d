package utils.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Writing simple XML by hand and reading it back with the JDK's DOM parser.
 */
public class XML14Util {

	/** tabs tab characters. */
	public static String getIndent(int tabs) {
		return "\t".repeat(Math.max(0, tabs));
	}

	/** &amp;, &lt;, &gt;, &quot; and &apos; for the five special chars; null gives "". */
	public static String escape(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reverses escape, and reads numeric references such as &#10; too. */
	public static String unescape(String s) {
		if (s == null || s.indexOf('&') < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			if (end < 0) {
				sb.append(c);
				continue;
			}
			String e = s.substring(i + 1, end);
			if (e.equals("amp")) sb.append('&');
			else if (e.equals("lt")) sb.append('<');
			else if (e.equals("gt")) sb.append('>');
			else if (e.equals("quot")) sb.append('"');
			else if (e.equals("apos")) sb.append('\'');
			else if (e.startsWith("#x")) sb.appendCodePoint(Integer.parseInt(e.substring(2), 16));
			else if (e.startsWith("#")) sb.appendCodePoint(Integer.parseInt(e.substring(1)));
			else {
				sb.append(c);
				continue;
			}
			i = end;
		}
		return sb.toString();
	}

	private static String textNode(int indent, String name, String value) {
		if (value == null) return "";
		return getIndent(indent) + "<" + name + ">" + escape(value) + "</" + name + ">\n";
	}

	/** Appends an indented &lt;name&gt;value&lt;/name&gt; line; nothing when value is null. */
	public static void appendTextNode(StringBuilder sb, int indent, String name, String value) {
		sb.append(textNode(indent, name, value));
	}

	public static void appendTextNode(StringBuffer sb, int indent, String name, String value) {
		sb.append(textNode(indent, name, value));
	}

	/** The document element of the XML text. */
	public static Element parseXML(String xml) throws SAXException, IOException, ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	public static String getTextContent(Node node) {
		return node.getTextContent();
	}

	/** The direct child elements called name. */
	public static ArrayList<Element> getChildren(Element parent, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && name.equals(((Element) n).getTagName())) list.add((Element) n);
		}
		return list;
	}

	public static ArrayList<Element> getChildrenByName(Element parent, String name) {
		return getChildren(parent, name);
	}

	/** The first direct child element called name, or null. */
	public static Element getChild(Element parent, String name) {
		ArrayList<Element> list = getChildren(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	public static Element getChildByName(Element parent, String name) {
		return getChild(parent, name);
	}

	/** The text of the child element called name, or def when there is none. */
	public static String getChildText(Element parent, String name, String def) {
		Element child = getChild(parent, name);
		return child == null ? def : child.getTextContent();
	}

	public static boolean getElementAsBoolean(Element parent, String name, boolean def) {
		String text = getChildText(parent, name, null);
		return text == null ? def : Boolean.parseBoolean(text.trim());
	}
}
