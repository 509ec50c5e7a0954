// Stand-in for the UPnP control point library (the library's names, as the SDK calls them): a small
// working control point on 127.0.0.1 only. A search is an SSDP M-SEARCH sent by unicast UDP to
// 127.0.0.1 (port from the setting upnp.ssdpPort, default 1900); device descriptions and service
// SCPDs are read over HTTP, actions are posted as SOAP, event subscriptions are SUBSCRIBE and
// UNSUBSCRIBE with a callback on the control point's own HTTP server, which takes the NOTIFYs.
package org.cybergarage.upnp;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Service {
	final String serviceId;
	String serviceType, controlURL, eventSubURL;
	final List<Action> actions = new ArrayList<Action>();
	String sid = "";
	boolean subscribed;

	public Service(String serviceId) {
		this.serviceId = serviceId;
	}

	/** Reads the actions and their argument names from the service's SCPD. */
	void readActions(byte[] scpd) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new ByteArrayInputStream(scpd), "UTF-8");
		Action action = null;
		boolean inArgument = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "argument".equals(parser.getName())) {
				inArgument = true;
			} else if (event == XmlPullParser.END_TAG && "argument".equals(parser.getName())) {
				inArgument = false;
			} else if (event == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
				String name = parser.nextText().trim();
				if (!inArgument)
					actions.add(action = new Action(name, this));
				else if (action != null)
					action.arguments.add(new Argument(name));
			}
		}
	}

	/** The action with this name, or null. */
	public Action getAction(String name) {
		for (Action action : actions) {
			if (action.name.equals(name))
				return action;
		}
		return null;
	}

	/** Subscription id. */
	public String getSID() {
		return sid;
	}

	/** Is subscribed. */
	public boolean isSubscribed() {
		return subscribed;
	}
}
