/*
 * Holds the settings for a WebRTC session: whether a data channel is used, the media and
 * constraint settings, and the ICE servers for peer connections. The constructor stores each value
 * as it is passed, and the public fields stay open to change.
 */
package net.alnetro.linkus.sdk.webrtc;

import java.util.List;

import net.alnetro.linkus.sdk.webrtc.config.ConstraintsConfig;
import net.alnetro.linkus.sdk.webrtc.config.MediaConfig;

import org.webrtc.PeerConnection;

public final class RtcConfig {
    public ConstraintsConfig constraintsConfig;
    public MediaConfig mediaConfig;
    public List<PeerConnection.IceServer> iceServers;
    public boolean dataChannelEnabled;

    public RtcConfig(boolean dataChannelEnabled, MediaConfig mediaConfig, ConstraintsConfig constraintsConfig, List<PeerConnection.IceServer> iceServers) {
        this.dataChannelEnabled = dataChannelEnabled;
        this.mediaConfig = mediaConfig;
        this.constraintsConfig = constraintsConfig;
        this.iceServers = iceServers;
    }
}
