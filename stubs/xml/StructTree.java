/*
 * Stand-in for the XML tree library (StructTree), which can't be had: an
 * element with attributes, text and child elements, parsed with the JDK's
 * XML parser (without namespaces, so tags keep their prefixes) and written
 * back as XML without a declaration.
 */
package xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StructTree {
	private String tag;
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private String text;
	/** Raw markup written as is, for a node without a tag. */
	private String content;
	private Vector<StructTree> children = new Vector<StructTree>();

	public StructTree() {
	}

	public StructTree(String tag) {
		this.tag = tag;
	}

	/**
	 * Parses a document; this node becomes its root element.
	 */
	public void parse(Reader in) throws StructTreeException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			root = builder.parse(new InputSource(in)).getDocumentElement();
		} catch (Exception e) {
			throw new StructTreeException("Invalid XML: " + e.getMessage());
		}
		attributes.clear();
		children.clear();
		text = null;
		content = null;
		load(root);
	}

	/**
	 * Same as {@link #parse(Reader)}.
	 */
	public void read(Reader in) throws XmlParseException {
		parse(in);
	}

	private void load(Element e) {
		tag = e.getTagName();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			attributes.put(a.getNodeName(), a.getNodeValue());
		}
		StringBuffer buf = null;
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				StructTree child = new StructTree();
				child.load((Element) n);
				children.add(child);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (buf == null)
					buf = new StringBuffer();
				buf.append(n.getNodeValue());
			}
		}
		// whitespace between child elements is layout, not text
		if (buf != null && (children.isEmpty() || buf.toString().trim().length() > 0))
			text = buf.toString();
	}

	/**
	 * Writes the element and its subtree.
	 */
	public void write(Writer out) throws IOException {
		if (tag == null) {
			if (content != null)
				out.write(content);
			if (text != null)
				out.write(escape(text));
			for (StructTree child : children)
				child.write(out);
			return;
		}
		out.write('<');
		out.write(tag);
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			out.write(' ');
			out.write(a.getKey());
			out.write("=\"");
			out.write(escape(a.getValue()));
			out.write('"');
		}
		if (text == null && content == null && children.isEmpty()) {
			out.write("/>");
			return;
		}
		out.write('>');
		if (content != null)
			out.write(content);
		if (text != null)
			out.write(escape(text));
		for (StructTree child : children)
			child.write(out);
		out.write("</");
		out.write(tag);
		out.write('>');
	}

	private static String escape(String s) {
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\r': buf.append("&#13;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * @return the element as XML
	 */
	public String toString() {
		StringWriter w = new StringWriter();
		try {
			write(w);
		} catch (IOException e) {
			// a StringWriter doesn't fail
		}
		return w.toString();
	}

	public String getName() {
		return tag;
	}

	public String getTagName() {
		return tag;
	}

	/**
	 * Sets an attribute to value.toString(); null removes it.
	 */
	public void setAttribute(String name, Object value) {
		String key = findKey(name);
		if (key != null)
			attributes.remove(key);
		if (value != null)
			attributes.put(name, value.toString());
	}

	public void addAttribute(String name, String value) {
		setAttribute(name, value);
	}

	private String findKey(String name) {
		for (String key : attributes.keySet()) {
			if (key.equalsIgnoreCase(name))
				return key;
		}
		return null;
	}

	/**
	 * @return the attribute's value, looked up ignoring case, or null
	 */
	public String getAttribute(String name) {
		String key = findKey(name);
		return key == null ? null : attributes.get(key);
	}

	public String getAttributeValue(String name) {
		return getAttribute(name);
	}

	public String getRawAttribute(String name) {
		return getAttribute(name);
	}

	public int getIntAttribute(String name, int defaultValue) {
		try {
			return Integer.parseInt(getAttribute(name).trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public double getNumberAttribute(String name) {
		try {
			return Double.parseDouble(getAttribute(name).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * @return the element's own text, or null when it has none
	 */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Sets markup that write() puts out as is, without its XML declaration.
	 */
	public void setContent(String content) {
		this.content = content == null ? null : content.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
	}

	public void addChild(StructTree child) {
		children.add(child);
	}

	public void removeChild(StructTree child) {
		children.remove(child);
	}

	/**
	 * @return a copy of the list of child elements
	 */
	public Vector getChildren() {
		return new Vector<StructTree>(children);
	}

	public Vector getChildList() {
		return getChildren();
	}

	/**
	 * @return the child elements with the given tag
	 */
	public Vector getChildren(String name) {
		Vector<StructTree> found = new Vector<StructTree>();
		for (StructTree child : children) {
			if (name.equals(child.tag))
				found.add(child);
		}
		return found;
	}

	public Vector getChildrenByName(String name) {
		return getChildren(name);
	}

	/**
	 * @return every element below this one with the given tag, in document order
	 */
	public Vector findElements(String name) {
		Vector<StructTree> found = new Vector<StructTree>();
		collect(name, found);
		return found;
	}

	private void collect(String name, Vector<StructTree> found) {
		for (StructTree child : children) {
			if (name.equals(child.tag))
				found.add(child);
			child.collect(name, found);
		}
	}

	/**
	 * @return the first child element with the given tag; a name without a
	 * prefix also matches the local part of a prefixed tag
	 */
	public StructTree getChild(String name) {
		for (StructTree child : children) {
			if (name.equals(child.tag))
				return child;
		}
		if (name.indexOf(':') < 0) {
			for (StructTree child : children) {
				if (child.tag != null && child.tag.endsWith(":" + name))
					return child;
			}
		}
		return null;
	}

	public StructTree findChild(String name) {
		return getChild(name);
	}

	public int getChildCount() {
		return children.size();
	}

	public int childCount() {
		return children.size();
	}

	public int size() {
		return children.size();
	}
}
