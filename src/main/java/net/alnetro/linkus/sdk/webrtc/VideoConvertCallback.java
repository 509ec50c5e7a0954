package net.alnetro.linkus.sdk.webrtc;

/** Called when a recording has been converted. */
public interface VideoConvertCallback {
	/**
	 * Carries no result; it only signals that the conversion ended.
	 */
	void onConverted();
}
