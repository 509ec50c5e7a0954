package net.alnetro.linkus.sdk.cwmprpc;

public class SetParameterValuesResponse {

	public static final String elementName = "SetParameterValuesResponse";

	/** The text of the Status element, "Success" when the device took the values. */
	public String statusString;
}
