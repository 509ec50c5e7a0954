/*
 * Holds audio settings for a WebRTC session as strings, the codec plus send and receive flags
 * written as "true" or "false" text, and lets them travel as an Android Parcelable. writeToParcel
 * and CREATOR must keep the same field order, audioCodec, send, recv, or values land in the wrong
 * fields.
 */
package net.alnetro.linkus.sdk.webrtc.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConstraintsConfig implements Parcelable {

	public String			audioCodec;
	public String			send;
	public String			recv;

	public ConstraintsConfig() {
		// Default is the iLBC codec at an 8000 Hz clock rate, with sending and receiving both on.
		this.audioCodec = "ILBC/8000";
		this.send = "true";
		this.recv = "true";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(audioCodec);
		dest.writeString(send);
		dest.writeString(recv);
	}

	public static final Creator<ConstraintsConfig> CREATOR = new Creator<ConstraintsConfig>() {

			@Override
			public ConstraintsConfig createFromParcel(Parcel source) {
				// The constructor defaults are overwritten straight away by the parcel values.
				ConstraintsConfig audio = new ConstraintsConfig();
				audio.audioCodec = source.readString();
				audio.send = source.readString();
				audio.recv = source.readString();
				return audio;
			}

			@Override
			public ConstraintsConfig[] newArray(int size) {
				return new ConstraintsConfig[size];
			}

		};

	@Override
	public String toString() {
		return "audio_codec : " + audioCodec + " send : " + send + " recv : " + recv;
	}
}
