package net.alnetro.linkus.sdk.cwmprpc;

import java.util.HashMap;

import net.alnetro.linkus.sdk.LinkusException;

import org.jivesoftware.smack.packet.IQ;

/**
 * A CWMP RPC carried in an IQ: {@code <query xmlns="jabber:iq:cwmprpc">} holding one request (sent
 * to a device) or one response, a Fault, or an Inform (sent by a device).
 */
public class CwmprpcIQ extends IQ {

	public static final String elementName = "query";
	public static final String namespace = "jabber:iq:cwmprpc";

	// requests
	public GetParameterValues getParameterValues;
	public SetParameterValues setParameterValues;
	public Download download;
	public Reboot reboot;
	public FactoryReset factoryReset;
	public DataTransferReq dataTransferReq;

	// responses
	public GetParameterValuesResponse getParameterValuesResponse;
	public SetParameterValuesResponse setParameterValuesResponse;
	public DownloadResponse downloadResponse;
	public RebootResponse rebootResponse;
	public FactoryResetResponse factoryResetResponse;
	public DataTransferResponse dataTransferResponse;
	public Inform inform;

	/** Set when the device answered with a CWMP Fault instead of a response. */
	public String faultCode;
	public String faultString;

	/**
	 * @return the GetParameterValuesResponse, never null.
	 * @throws LinkusException
	 *             get_data_err (-1010) when the device answered with a Fault or without the response.
	 */
	public GetParameterValuesResponse readGetParameterValuesResponse() throws LinkusException {
		checkFault(LinkusException.get_data_err);
		if (getParameterValuesResponse == null) {
			throw new LinkusException(LinkusException.get_data_err, "no " + GetParameterValuesResponse.elementName);
		}
		return getParameterValuesResponse;
	}

	/**
	 * @return the parameters of the GetParameterValuesResponse, never null.
	 * @throws LinkusException
	 *             as readGetParameterValuesResponse.
	 */
	public HashMap<String, String> readGetParameterValuesResponseParameters() throws LinkusException {
		GetParameterValuesResponse response = readGetParameterValuesResponse();
		return response.parameterList == null ? new HashMap<String, String>() : response.parameterList;
	}

	/**
	 * @return the SetParameterValuesResponse, never null.
	 * @throws LinkusException
	 *             set_data_err (-1011) when the device answered with a Fault or without the response.
	 */
	public SetParameterValuesResponse readSetParameterValuesResponse() throws LinkusException {
		checkFault(LinkusException.set_data_err);
		if (setParameterValuesResponse == null) {
			throw new LinkusException(LinkusException.set_data_err, "no " + SetParameterValuesResponse.elementName);
		}
		return setParameterValuesResponse;
	}

	private void checkFault(int code) throws LinkusException {
		if (faultCode != null || faultString != null) {
			throw new LinkusException(code, "Fault " + faultCode + ": " + faultString);
		}
	}

	@Override
	public String getChildElementXML() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<" + elementName + " xmlns=\"" + namespace + "\">");
		if (getParameterValues != null)
			stringBuilder.append(getParameterValues.toXML());
		if (setParameterValues != null)
			stringBuilder.append(setParameterValues.toXML());
		if (download != null)
			stringBuilder.append(download.toXML());
		if (reboot != null)
			stringBuilder.append(reboot.toXML());
		if (factoryReset != null)
			stringBuilder.append(factoryReset.toXML());
		if (dataTransferReq != null)
			stringBuilder.append(dataTransferReq.toXML());
		stringBuilder.append("</" + elementName + ">");
		return stringBuilder.toString();
	}
}
