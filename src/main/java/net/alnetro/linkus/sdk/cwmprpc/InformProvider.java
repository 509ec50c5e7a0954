/*
 * Reads an Inform element from an XmlPullParser into the Inform held in the inform field. The
 * parser must sit on the Inform start tag when parseXml is called, so that the seq attribute can
 * be read; the loop then walks events until the matching end tag. Name and Value pairs go to one
 * of three maps, depending on which Reason has been seen so far.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class InformProvider {

	public static final String SEQ_KEY = "seq";

	public static final String REASON_KEY = "Reason";
	public static final String ALARM_KEY = "Alarm";
	public static final String DATA_KEY = "Data";
	public static final String ALARM_TIME_KEY = "Time";
	public static final String ALARM_MESSAGE_KEY = "Text";

	public HashMap<String, String> parameterList = new HashMap<String, String>();
	/**
	 * Filled by parseXml and returned; a second call on the same provider adds to this same
	 * object.
	 */
	public Inform inform = new Inform();

	public Inform parseXml(XmlPullParser parser) throws Exception {
		String parameterName = null;
		boolean done = false;
		// Values go to the DeviceInfo map until a Data or ConfigChanged reason switches the
		// target; an Alarm reason leaves this true.
		boolean isDeviceInfo = true;
		boolean isData = false;
		boolean isConfigChanged = false;

		inform.seq = parser.getAttributeValue("", SEQ_KEY);
		do {
			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("Name")) {
					// Remembers the name so the Value that follows pairs with it. A Value with no
					// Name before it gets a null name, and the put methods drop it.
					parameterName = parser.nextText();
				} else if (parser.getName().equalsIgnoreCase("Value")) {
					if (isDeviceInfo) {
						inform.putDeviceInfoList(parameterName, parser.nextText());
					} else if (isData) {
						inform.putDataList(parameterName, parser.nextText());
					} else if (isConfigChanged) {
						inform.putConfigChangedList(parameterName, parser.nextText());
					}

				} else if (parser.getName().equalsIgnoreCase(REASON_KEY)) {
					String reason = parser.nextText();
					if (reason.equalsIgnoreCase(DATA_KEY)) {
						inform.reason = Inform.Reason.Data;
						isDeviceInfo = false;
						isData = true;
					} else if (reason.equalsIgnoreCase("ConfigChanged")) {
						inform.reason = Inform.Reason.ConfigChanged;
						isDeviceInfo = false;
						isConfigChanged = true;
					} else if (reason.equalsIgnoreCase(ALARM_KEY)) {
						inform.reason = Inform.Reason.Alarm;
					}

				}

				// Checked on every start tag, whatever the reason. Time text that is not a decimal
				// long makes Long.parseLong throw out of parseXml.
				if (parser.getName().equalsIgnoreCase(ALARM_TIME_KEY)) {
					inform.alarm.time = Long.parseLong(parser.nextText());
				}
				if (parser.getName().equalsIgnoreCase(ALARM_MESSAGE_KEY)) {
					inform.alarm.text = parser.nextText();
				}

				break;
			case XmlPullParser.END_TAG:
				// Only the exact, case-sensitive name Inform ends the loop; nested end tags are
				// passed over.
				if (Inform.elementName.equals(parser.getName())) {
					done = true;
				}
				break;
			}
		} while (!done);

		return inform;
	}
}
