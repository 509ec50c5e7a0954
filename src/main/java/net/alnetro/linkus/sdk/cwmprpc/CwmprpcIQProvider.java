package net.alnetro.linkus.sdk.cwmprpc;

import java.io.StringReader;
import java.util.HashMap;

import net.alnetro.linkus.sdk.LinkusException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the {@code <query xmlns="jabber:iq:cwmprpc">} of an IQ into a CwmprpcIQ: the responses, a
 * Fault and Informs a device sends.
 */
public class CwmprpcIQProvider implements IQProvider {

	/**
	 * Called with the parser on the query start tag; returns with it on the query end tag.
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CwmprpcIQ iq = new CwmprpcIQ();
		int depth = parser.getDepth();
		int event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT
				&& !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (event == XmlPullParser.START_TAG) {
				parseElement(parser, iq);
			}
			event = parser.next();
		}
		return iq;
	}

	/**
	 * Reads the CWMP content of a text (a local device's answer or event), with or without the
	 * enclosing query element.
	 * 
	 * @throws LinkusException
	 *             parse_err (-1003) when the text is not well formed.
	 */
	public CwmprpcIQ parseIQ(String xml) throws LinkusException {
		CwmprpcIQ iq = new CwmprpcIQ();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && !CwmprpcIQ.elementName.equals(parser.getName())) {
					parseElement(parser, iq);
				}
				event = parser.next();
			}
		} catch (Exception e) {
			throw new LinkusException(LinkusException.parse_err, e);
		}
		return iq;
	}

	/**
	 * Reads the element the parser stands on, up to its end tag.
	 */
	private static void parseElement(XmlPullParser parser, CwmprpcIQ iq) throws Exception {
		String name = parser.getName();
		if (Inform.elementName.equals(name)) {
			iq.inform = new InformProvider().parseXml(parser);
		} else if (GetParameterValuesResponse.elementName.equals(name)) {
			iq.getParameterValuesResponse = new GetParameterValuesResponse();
			readParameterList(parser, iq.getParameterValuesResponse.parameterList);
		} else if (SetParameterValuesResponse.elementName.equals(name)) {
			iq.setParameterValuesResponse = new SetParameterValuesResponse();
			iq.setParameterValuesResponse.statusString = readChildren(parser).get("Status");
		} else if (DownloadResponse.elementName.equals(name)) {
			HashMap<String, String> children = readChildren(parser);
			iq.downloadResponse = new DownloadResponse();
			iq.downloadResponse.status = Integer.parseInt(children.get("Status"));
			iq.downloadResponse.progress = Integer.parseInt(children.get("Progress"));
		} else if (RebootResponse.elementName.equals(name)) {
			iq.rebootResponse = new RebootResponse();
			readChildren(parser);
		} else if (FactoryResetResponse.elementName.equals(name)) {
			iq.factoryResetResponse = new FactoryResetResponse();
			readChildren(parser);
		} else if (DataTransferResponse.elementName.equals(name)) {
			iq.dataTransferResponse = new DataTransferResponse();
			iq.dataTransferResponse.parameterList = readChildren(parser);
		} else if ("Fault".equals(name)) {
			HashMap<String, String> children = readChildren(parser);
			iq.faultCode = children.get("FaultCode");
			iq.faultString = children.get("FaultString");
		} else {
			readChildren(parser);
		}
	}

	/**
	 * Name/Value pairs of the ParameterValueStructs inside the current element.
	 */
	private static void readParameterList(XmlPullParser parser, HashMap<String, String> list) throws Exception {
		int depth = parser.getDepth();
		String parameterName = null;
		int event = parser.next();
		while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (event == XmlPullParser.START_TAG) {
				if ("Name".equals(parser.getName())) {
					parameterName = parser.nextText();
				} else if ("Value".equals(parser.getName()) && parameterName != null) {
					list.put(parameterName, parser.nextText());
				}
			}
			event = parser.next();
		}
	}

	/**
	 * The text of each leaf element inside the current element, by element name.
	 */
	private static HashMap<String, String> readChildren(XmlPullParser parser) throws Exception {
		HashMap<String, String> children = new HashMap<String, String>();
		int depth = parser.getDepth();
		String childName = null;
		StringBuilder text = new StringBuilder();
		int event = parser.next();
		while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (event == XmlPullParser.START_TAG) {
				childName = parser.getName();
				text.setLength(0);
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG && parser.getName().equals(childName)) {
				children.put(childName, text.toString().trim());
				childName = null;
			}
			event = parser.next();
		}
		return children;
	}
}
