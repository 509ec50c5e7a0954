// Stand-in for the UPnP control point library (the library's names, as the SDK calls them): a small
// working control point on 127.0.0.1 only. A search is an SSDP M-SEARCH sent by unicast UDP to
// 127.0.0.1 (port from the setting upnp.ssdpPort, default 1900); device descriptions and service
// SCPDs are read over HTTP, actions are posted as SOAP, event subscriptions are SUBSCRIBE and
// UNSUBSCRIBE with a callback on the control point's own HTTP server, which takes the NOTIFYs.
package org.cybergarage.upnp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Action {
	final String name;
	private final Service service;
	final List<Argument> arguments = new ArrayList<Argument>();
	private org.cybergarage.upnp.control.ControlResponse response = new org.cybergarage.upnp.control.ControlResponse(new byte[0]);

	public Action(String name, Service service) {
		this.name = name;
		this.service = service;
	}

	/** The argument with this name, or null. */
	public Argument getArgument(String name) {
		for (Argument argument : arguments) {
			if (argument.name.equals(name))
				return argument;
		}
		return null;
	}

	/** Post the action with its arguments as SOAP to the service's control URL; true on 200. */
	public boolean postControlAction() {
		// Every argument read from the SCPD is sent, outputs too, with empty values. The library
		// sends only input arguments and copies output values from the answer back into them.
		StringBuilder args = new StringBuilder();
		for (Argument argument : arguments)
			args.append("<" + argument.name + ">" + Http.escape(argument.value) + "</" + argument.name + ">");
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + name + " xmlns:u=\""
				+ service.serviceType + "\">" + args + "</u:" + name + "></s:Body></s:Envelope>";
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
		headers.put("SOAPACTION", "\"" + service.serviceType + "#" + name + "\"");
		try {
			Http answer = Http.request("POST", service.controlURL, headers, body);
			response = new org.cybergarage.upnp.control.ControlResponse(answer.content);
			return answer.status == 200;
		} catch (IOException e) {
			org.cybergarage.util.Debug.warning(e);
			response = new org.cybergarage.upnp.control.ControlResponse(new byte[0]);
			return false;
		}
	}

	/** The response of the last post. */
	public org.cybergarage.upnp.control.ControlResponse getControlResponse() {
		return response;
	}
}
