/*
 * Holds video settings for a WebRTC session as strings and makes them Parcelable; WebrtcXmppClient
 * starts its session with these defaults. Both writeToParcel and createFromParcel use the order
 * codecType, resolution, fps, send, recv, so the two must change together.
 */
package net.alnetro.linkus.sdk.webrtc.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class MediaConfig implements Parcelable {

	public String			codecType;
	public String			resolution;
	public String			fps;
	public String			send;
	public String			recv;

	public MediaConfig() {
		// Defaults receive H264 video at 1280 x 720 and 30 fps but do not send; resolution is free
		// text with spaces around the x, and fps is a decimal string.
		this.codecType = "H264";
		this.resolution = "1280 x 720";
		this.fps = "30";
		this.send = "false";
		this.recv = "true";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(codecType);
		dest.writeString(resolution);
		dest.writeString(fps);
		dest.writeString(send);
		dest.writeString(recv);
	}

	public static final Creator<MediaConfig> CREATOR = new Creator<MediaConfig>() {

			@Override
			public MediaConfig createFromParcel(Parcel source) {
				// The constructor defaults are overwritten straight away, in parcel order, by the
				// values read back.
				MediaConfig video = new MediaConfig();
				video.codecType = source.readString();
				video.resolution = source.readString();
				video.fps = source.readString();
				video.send = source.readString();
				video.recv = source.readString();
				return video;
			}

			@Override
			public MediaConfig[] newArray(int size) {
				return new MediaConfig[size];
			}

		};

	@Override
	public String toString() {
		return "codec_type : " + codecType + " resloution : " + resolution + " fps : " + fps + " send : " + send + " recv : " + recv;
	}
}
