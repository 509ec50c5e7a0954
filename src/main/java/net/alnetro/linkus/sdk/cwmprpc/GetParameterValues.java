package net.alnetro.linkus.sdk.cwmprpc;

import java.util.ArrayList;

public class GetParameterValues {

	public static final String elementName = "GetParameterValues";
	public static final String namespace = "urn:dslforum-org:cwmp-1-0";

	public ArrayList<String> parameterNames = new ArrayList<String>();

	public void addParamter(String name) {
		if (name != null && name.length() != 0)
			parameterNames.add(name);
	}

	public String toXML() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<" + elementName + " xmlns=\"" + namespace + "\">");
		stringBuilder.append("<ParameterNames>");
		for (String name : parameterNames) {
			stringBuilder.append("<string>" + SetParameterValues.escapeXml(name) + "</string>");
		}
		stringBuilder.append("</ParameterNames>");
		stringBuilder.append("</" + elementName + ">");
		return stringBuilder.toString();
	}
}
