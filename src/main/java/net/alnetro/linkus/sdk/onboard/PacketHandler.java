/*
 * Base class whose handlePacket does nothing unless a subclass overrides it.
 */
package net.alnetro.linkus.sdk.onboard;

public abstract class PacketHandler {
    public void handlePacket(org.jivesoftware.smack.c.b packet) throws Exception{
    };
}
