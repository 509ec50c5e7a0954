/*
 * Represents the webrtc extension as a flat map from child element names to text values. toXML
 * writes it as a webrtc element in its namespace with one child per key. Every method that reads
 * or writes the map locks the instance, and the map is created on the first setAttribute.
 */
package net.alnetro.linkus.sdk.webrtc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;

public final class WebRTCPacketExtension implements PacketExtension {

  public static final String NAME = "webrtc";

  public static final String NAMESPACE = "http://webrtc.org/xmpp";

  private Map<String, String> attributes;

  @Override
  public String getElementName() {
    return NAME;
  }

  @Override
  public String getNamespace() {
    return NAMESPACE;
  }

  @Override
  public String toXML() {
    StringBuffer bf = new StringBuffer();
    bf.append("<").append(NAME).append(" xmlns=\"").append(NAMESPACE)
            .append("\">");
    // Child elements come out in HashMap key order, not in the order the keys were set.
    for (Iterator<String> iterator = keyIterator(); iterator.hasNext(); ) {
      String key = iterator.next();
      String value = getAttribute(key);
      bf.append("<").append(key).append(">").append(escapeText(value)).append("</")
              .append(key).append(">");
    }

    bf.append("</").append(NAME).append(">");
    return bf.toString();
  }

  // Escapes XML markup characters in element text; null stays null
  private static String escapeText(String text) {
    if (text == null) {
      return null;
    }
    // Ampersands are replaced first so that the entities added for < and > are not escaped a
    // second time; for example, "a<b&c" becomes "a&lt;b&amp;c".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Iterates a copy of the keys taken under the lock, so setAttribute calls made while toXML is
   * looping do not disturb the loop.
   */
  private synchronized Iterator<String> keyIterator() {
    return (attributes == null) ? Collections.<String>emptyList().iterator()
            : Collections.unmodifiableMap(new HashMap<String, String>(attributes))
            .keySet().iterator();
  }

  public synchronized String getAttribute(String key) {
    return (attributes == null) ? null : attributes.get(key);
  }

  /**
   * Setting a key that is already present replaces its earlier value.
   */
  public synchronized void setAttribute(String key, String value) {
    if (attributes == null) {
      attributes = new HashMap<String, String>();
    }
    attributes.put(key, value);
  }
}
