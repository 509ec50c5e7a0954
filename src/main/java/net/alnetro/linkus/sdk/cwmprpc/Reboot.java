package net.alnetro.linkus.sdk.cwmprpc;

public class Reboot {

	public static final String elementName = "Reboot";
	public static final String namespace = "urn:dslforum-org:cwmp-1-0";

	public String toXML() {
		return "<" + elementName + " xmlns=\"" + namespace + "\"/>";
	}
}
