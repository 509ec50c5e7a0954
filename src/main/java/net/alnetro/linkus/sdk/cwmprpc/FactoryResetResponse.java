package net.alnetro.linkus.sdk.cwmprpc;

/** The device's answer to FactoryReset; it carries nothing. */
public class FactoryResetResponse {

	public static final String elementName = "FactoryResetResponse";
}
