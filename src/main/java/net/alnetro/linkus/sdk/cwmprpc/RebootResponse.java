package net.alnetro.linkus.sdk.cwmprpc;

/** The device's answer to Reboot; it carries nothing. */
public class RebootResponse {

	public static final String elementName = "RebootResponse";
}
