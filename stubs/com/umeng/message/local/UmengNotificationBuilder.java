// Stand-in for Umeng push's local-notification builder: the custom layout (and its title, text and icon view ids)
// a local notification is shown with, and whether it sounds and vibrates.
package com.umeng.message.local;

public class UmengNotificationBuilder {
	private int mLayoutId;
	private int mLayoutTitleId;
	private int mLayoutContentId;
	private int mLayoutIconId;
	private int mLayoutIconDrawableId;
	private boolean mPlayVibrate;
	private boolean mPlaySound;

	public void setLayoutId(int layoutId) {
		mLayoutId = layoutId;
	}

	public void setLayoutTitleId(int layoutTitleId) {
		mLayoutTitleId = layoutTitleId;
	}

	public void setLayoutContentId(int layoutContentId) {
		mLayoutContentId = layoutContentId;
	}

	public void setLayoutIconId(int layoutIconId) {
		mLayoutIconId = layoutIconId;
	}

	public void setLayoutIconDrawableId(int layoutIconDrawableId) {
		mLayoutIconDrawableId = layoutIconDrawableId;
	}

	public void setPlayVibrate(boolean playVibrate) {
		mPlayVibrate = playVibrate;
	}

	public void setPlaySound(boolean playSound) {
		mPlaySound = playSound;
	}

	public int getLayoutId() {
		return mLayoutId;
	}

	public int getLayoutTitleId() {
		return mLayoutTitleId;
	}

	public int getLayoutContentId() {
		return mLayoutContentId;
	}

	public int getLayoutIconId() {
		return mLayoutIconId;
	}

	public int getLayoutIconDrawableId() {
		return mLayoutIconDrawableId;
	}

	public boolean isPlayVibrate() {
		return mPlayVibrate;
	}

	public boolean isPlaySound() {
		return mPlaySound;
	}
}
