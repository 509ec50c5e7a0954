package net.alnetro.linkus.sdk.cwmprpc;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class Download {

	public static final String elementName = "Download";
	public static final String namespace = "urn:dslforum-org:cwmp-1-0";

	/** Element name -> text, in the order added (URL, FileType, Username, Password, MD5, Size, ...). */
	public LinkedHashMap<String, String> infoList = new LinkedHashMap<String, String>();

	public void addInfo(String name, String value) {
		if (name != null && name.length() != 0 && value != null)
			infoList.put(name, value);
	}

	public String toXML() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<" + elementName + " xmlns=\"" + namespace + "\">");
		Iterator<String> iterator = infoList.keySet().iterator();
		while (iterator.hasNext()) {
			String name = iterator.next();
			stringBuilder.append("<" + name + ">" + SetParameterValues.escapeXml(infoList.get(name)) + "</" + name + ">");
		}
		stringBuilder.append("</" + elementName + ">");
		return stringBuilder.toString();
	}
}
