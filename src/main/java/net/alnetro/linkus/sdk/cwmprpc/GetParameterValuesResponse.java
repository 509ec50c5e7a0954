package net.alnetro.linkus.sdk.cwmprpc;

import java.util.HashMap;

public class GetParameterValuesResponse {

	public static final String elementName = "GetParameterValuesResponse";

	public HashMap<String, String> parameterList = new HashMap<String, String>();

	public String getParameter(String name) {
		return parameterList == null ? null : parameterList.get(name);
	}
}
