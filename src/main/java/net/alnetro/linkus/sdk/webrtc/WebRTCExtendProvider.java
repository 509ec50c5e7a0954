/*
 * Reads a webrtc extension element into a WebRTCPacketExtension, storing the text of each child
 * element as an attribute keyed by the element's name. Parsing starts at the parser's current
 * event and stops at the closing webrtc tag or at the end of the document.
 */
package net.alnetro.linkus.sdk.webrtc;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class WebRTCExtendProvider implements PacketExtensionProvider {
  @Override
  public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
    WebRTCPacketExtension ext = new WebRTCPacketExtension();
    String name = null;
    int eventType = parser.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      if (eventType == XmlPullParser.START_TAG) {
        // Remembers which element the next text event belongs to.
        name = parser.getName();
      } else if (eventType == XmlPullParser.END_TAG) {
        name = null;
        if (WebRTCPacketExtension.NAME.equals(parser.getName())) {
          break;
        }
      } else if (eventType == XmlPullParser.TEXT) {
        // Text that follows no open element, such as whitespace after a closing tag, is skipped.
        if (name == null) {
          eventType = parser.next();
          continue;
        }
        ext.setAttribute(name, parser.getText());
        // Clearing the name means that only the first text event of an element is stored.
        name = null;
      }
      eventType = parser.next();
    }
    return ext;
  }
}
