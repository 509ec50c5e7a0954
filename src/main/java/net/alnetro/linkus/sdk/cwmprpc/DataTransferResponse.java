package net.alnetro.linkus.sdk.cwmprpc;

import java.util.HashMap;

/**
 * The device's answer to DataTransferReq: each child element's name and text.
 */
public class DataTransferResponse {

	public static final String elementName = "DataTransferResponse";

	public HashMap<String, String> parameterList = new HashMap<String, String>();
}
