package net.alnetro.linkus.sdk.listener;

/**
 * Called when the owner of a device has cancelled this user's authorisation.
 */
public interface CancelledAuthListener {
	public void beCancelled(String deviceUid, String devNickname, String releaseUid, String releaseNickname);
}
