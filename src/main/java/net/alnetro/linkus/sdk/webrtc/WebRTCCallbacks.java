/*
 * Declares the hooks that a WebRTC feature supplies: checks for whether it is available and
 * enabled, and factory methods for a j and an a instance, which may throw.
 */
package net.alnetro.linkus.sdk.webrtc;

import org.jivesoftware.smackx.commands.a;
import org.jivesoftware.smackx.packet.j;

public interface WebRTCCallbacks {
  boolean isAvailable();
  boolean isEnabled();
  j createPacket() throws Exception;
  a createCommand() throws InstantiationException, IllegalAccessException;
}
