/*
 * Holds the fields of a CWMP Inform message and writes them out as an XML fragment in the cwmp-1-0
 * namespace. Callers fill seq, reason, alarm and the three name-to-value maps, mostly through the
 * put methods, and then call toXML. The reason decides which one of the Data, ConfigChanged or
 * Alarm sections appears, while DeviceInfo is written whenever its map has entries. Every name,
 * value, seq and alarm text passes through escapeXml before it is appended. Equality and hashing
 * look only at seq.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class Inform implements Serializable {

	private static final long serialVersionUID = -5578491032003097388L;
	public static final String elementName = "Inform";
	public static final String namespace = "urn:dslforum-org:cwmp-1-0";

	/**
	 * Sequence number written as the seq attribute; it is left out of the output when null or
	 * empty, and it is the only field used by equals and hashCode.
	 */
	public String seq;
	public Reason reason;
	/**
	 * Parameters written under Data, and only when reason is Data. HashMap iteration order, not
	 * insertion order, sets the order of the written elements.
	 */
	public HashMap<String, String> dataList = new HashMap<String, String>();

	public HashMap<String, String> deviceInfoList = new HashMap<String, String>();

	public HashMap<String, String> configChangedList = new HashMap<String, String>();

	/**
	 * Time and text written under Alarm, and only when reason is Alarm. It is created up front so
	 * the parser can set its fields without a null check.
	 */
	public Alarm alarm = new Alarm();

	public enum Reason {
		Alarm, Data, ConfigChanged
	}

	public class Alarm implements Serializable {
		public long time;
		public String text;
	}

	/**
	 * Skips null or empty names, so this path never adds an empty Name. A repeated name replaces
	 * the earlier value, and a null value is kept.
	 */
	public void putDataList(String name, String value) {
		if (name != null && name.length() != 0)
			dataList.put(name, value);
	}

	public void putDeviceInfoList(String name, String value) {
		if (name != null && name.length() != 0)
			deviceInfoList.put(name, value);
	}

	public void putConfigChangedList(String name, String value) {
		if (name != null && name.length() != 0)
			configChangedList.put(name, value);
	}

	/**
	 * Builds the element in a fixed order: the opening tag with an optional seq, then DeviceInfo,
	 * then Reason, then at most one of Data, ConfigChanged or Alarm as chosen by reason. With
	 * reason null, only the opening tag and DeviceInfo appear. For example, reason Alarm with
	 * alarm.time 100 and text hi ends in
	 * <Reason>Alarm</Reason><Alarm><Time>100</Time><Text>hi</Text></Alarm></Inform>.
	 */
	public String toXML() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<" + elementName + " xmlns=\"" + namespace + "\"");
		if (seq != null && seq.length() > 0) {
			stringBuilder.append(" seq=\"" + escapeXml(seq) + "\"");
		}
		stringBuilder.append(">");

		if (deviceInfoList != null && deviceInfoList.size() > 0) {
			stringBuilder.append("<DeviceInfo>");
			stringBuilder.append("<ParameterList>");

			Iterator<String> iterator = deviceInfoList.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				stringBuilder.append("<ParameterValueStruct>");
				stringBuilder.append("<Name>" + escapeXml(name) + "</Name>");
				stringBuilder.append("<Value>" + escapeXml(deviceInfoList.get(name)) + "</Value>");
				stringBuilder.append("</ParameterValueStruct>");
			}
			stringBuilder.append("</ParameterList>");
			stringBuilder.append("</DeviceInfo>");
		}

		if (reason != null) {
			stringBuilder.append("<Reason>");
			stringBuilder.append(reason.name());
			stringBuilder.append("</Reason>");
		}

		// Unlike DeviceInfo, this section is written even when dataList is empty, giving an empty
		// ParameterList, as long as reason is Data.
		if (dataList != null && reason != null && reason.ordinal() == Reason.Data.ordinal()) {
			stringBuilder.append("<Data>");
			stringBuilder.append("<ParameterList>");
			Iterator<String> iterator = dataList.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				stringBuilder.append("<ParameterValueStruct>");
				stringBuilder.append("<Name>" + escapeXml(name) + "</Name>");
				stringBuilder.append("<Value>" + escapeXml(dataList.get(name)) + "</Value>");
				stringBuilder.append("</ParameterValueStruct>");
			}
			stringBuilder.append("</ParameterList>");
			stringBuilder.append("</Data>");
		}

		if (configChangedList != null && reason != null && reason.ordinal() == Reason.ConfigChanged.ordinal()) {
			stringBuilder.append("<ConfigChanged>");
			stringBuilder.append("<ParameterList>");
			Iterator<String> iterator = configChangedList.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				stringBuilder.append("<ParameterValueStruct>");
				stringBuilder.append("<Name>" + escapeXml(name) + "</Name>");
				stringBuilder.append("<Value>" + escapeXml(configChangedList.get(name)) + "</Value>");
				stringBuilder.append("</ParameterValueStruct>");
			}
			stringBuilder.append("</ParameterList>");
			stringBuilder.append("</ConfigChanged>");
		}

		if (reason != null && reason.ordinal() == Reason.Alarm.ordinal()) {
			stringBuilder.append("<Alarm>");
			stringBuilder.append("<Time>");
			// The long is appended as decimal digits without escaping, since digits and a minus
			// sign hold no markup characters.
			stringBuilder.append(alarm.time);
			stringBuilder.append("</Time>");
			stringBuilder.append("<Text>");
			stringBuilder.append(escapeXml(alarm.text));
			stringBuilder.append("</Text>");
			stringBuilder.append("</Alarm>");
		}

		stringBuilder.append("</" + elementName + ">");
		return stringBuilder.toString();
	}

	/**
	 * Turns the value into text with String.valueOf, so null becomes the word null, then replaces
	 * the five XML special characters with entities. For example, a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Hashes only seq so that it agrees with equals; two informs with the same seq but different
	 * lists hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((seq == null) ? 0 : seq.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Inform other = (Inform) obj;
		if (seq == null) {
			if (other.seq != null)
				return false;
		} else if (!seq.equals(other.seq))
			return false;
		return true;
	}
}
