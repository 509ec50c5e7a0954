/*
 * Collects parameter names and values and writes them as a SetParameterValues XML element in the
 * cwmp-1-0 namespace. putParamter fills the map, and toXML writes one ParameterValueStruct per
 * entry, escaping each name and value.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.util.HashMap;
import java.util.Iterator;

public class SetParameterValues {

	public static final String elementName = "SetParameterValues";
	public static final String namespace = "urn:dslforum-org:cwmp-1-0";

	public HashMap<String, Object> parameterList = new HashMap<String, Object>();

	/**
	 * Ignores null or empty names. It rebuilds the map if it was set to null, and a repeated name
	 * replaces the earlier value.
	 */
	public void putParamter(String name, Object paramter) {
		if (name != null && name.length() != 0) {
			if (parameterList == null)
				parameterList = new HashMap<String, Object>();
			parameterList.put(name, paramter);
		}
	}

	/**
	 * An empty map still yields an element with an empty ParameterList, and entries follow HashMap
	 * order. escapeXml turns each value into text, so an Integer 3 gives <Value>3</Value>.
	 */
	public String toXML() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<" + elementName + " xmlns=\"" + namespace + "\">");

		stringBuilder.append("<ParameterList>");

		Iterator<String> iterator = parameterList.keySet().iterator();
		while (iterator.hasNext()) {
			String name = iterator.next();
			stringBuilder.append("<ParameterValueStruct>");
			stringBuilder.append("<Name>" + escapeXml(name) + "</Name>");
			stringBuilder.append("<Value>" + escapeXml(parameterList.get(name)) + "</Value>");
			stringBuilder.append("</ParameterValueStruct>");
		}
		stringBuilder.append("</ParameterList>");

		stringBuilder.append("</" + elementName + ">");
		return stringBuilder.toString();
	}

	static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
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
}
