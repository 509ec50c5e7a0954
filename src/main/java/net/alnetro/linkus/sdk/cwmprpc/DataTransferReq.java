package net.alnetro.linkus.sdk.cwmprpc;

/**
 * Asks a device to send files over the peer-to-peer data channel.
 */
public class DataTransferReq {

	public static final String elementName = "DataTransferReq";
	public static final String namespace = "urn:dslforum-org:cwmp-1-0";

	public int fileType;
	public String fileNames;

	public void putParamter(int fileType, String fileNames) {
		this.fileType = fileType;
		this.fileNames = fileNames;
	}

	public String toXML() {
		return "<" + elementName + " xmlns=\"" + namespace + "\"><FileType>" + fileType + "</FileType><FileName>"
				+ SetParameterValues.escapeXml(fileNames) + "</FileName></" + elementName + ">";
	}
}
