// Part of the cloud stand-in (see Cloud): a parsed XML element (name, namespace, attributes,
// text, children) that the XMPP service reads, changes (from/to) and writes back out to route a
// stanza.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public final class Element {
	public final String name;
	public final String namespace;
	public final Map<String, String> attributes = new LinkedHashMap<String, String>();
	public final List<Element> children = new ArrayList<Element>();
	public String text = "";

	/** A null or empty namespace is the parent's when written. */
	public Element(String name, String namespace) {
		this.name = name;
		this.namespace = namespace == null ? "" : namespace;
	}

	/** Reads the element the parser stands on (a start tag) up to its end tag. */
	public static Element read(XmlPullParser parser) throws Exception {
		Element element = new Element(parser.getName(), parser.getNamespace());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeNamespace(i) == null || parser.getAttributeNamespace(i).isEmpty())
				element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) element.children.add(read(parser));
			else if (event == XmlPullParser.TEXT) text.append(parser.getText());
			else if (event == XmlPullParser.END_TAG) break;
			else if (event == XmlPullParser.END_DOCUMENT) throw new java.io.EOFException();
		}
		element.text = text.toString();
		return element;
	}

	/** Parses one whole element from a string. */
	public static Element parse(String xml) throws Exception {
		XmlPullParser parser = new com.android.org.kxml2.io.KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new java.io.StringReader(xml));
		parser.nextTag();
		return read(parser);
	}

	public String attr(String name) {
		return attributes.get(name);
	}

	public Element child(String name) {
		for (Element child : children) if (child.name.equals(name)) return child;
		return null;
	}

	public String childText(String name) {
		Element child = child(name);
		return child == null ? null : child.text;
	}

	public Element add(Element child) {
		children.add(child);
		return this;
	}

	public Element set(String name, Object value) {
		if (value == null) attributes.remove(name);
		else attributes.put(name, String.valueOf(value));
		return this;
	}

	@Override
	public String toString() {
		return toXML("jabber:client");
	}

	private String toXML(String parentNamespace) {
		StringBuilder buf = new StringBuilder("<").append(name);
		if (!namespace.isEmpty() && !namespace.equals(parentNamespace)) buf.append(" xmlns=\"").append(escape(namespace)).append('"');
		for (Map.Entry<String, String> a : attributes.entrySet())
			buf.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		if (children.isEmpty() && text.isEmpty()) return buf.append("/>").toString();
		buf.append('>').append(escape(text));
		for (Element child : children) buf.append(child.toXML(namespace.isEmpty() ? parentNamespace : namespace));
		return buf.append("</").append(name).append('>').toString();
	}

	public static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
