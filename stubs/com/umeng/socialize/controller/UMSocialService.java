// Stand-in for Umeng social's UMSocialService (posting to remote social platforms): keeps the content set on it;
// no platform is reachable, so a post starts and completes with an error code (never 200) and logs what it would
// have shared.
package com.umeng.socialize.controller;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	public static final String TAG = "UMSocialService";
	/** what a post answers here: the platform could not be reached */
	public static final int CODE_UNREACHABLE = 40000;

	private final SocializeConfig mConfig = new SocializeConfig();
	private String mShareContent;
	private UMImage mShareImage;
	private BaseShareContent mShareMedia;

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setShareImage(UMImage image) {
		mShareImage = image;
	}

	public void setShareMedia(BaseShareContent media) {
		mShareMedia = media;
	}

	public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		Log.i(TAG, "postShare " + platform + ": " + (mShareMedia != null ? mShareMedia.getShareContent() : mShareContent)
				+ (mShareImage != null ? " with image" : ""));
		// Both callbacks run before postShare returns, unlike Umeng social, which completes only
		// after the platform answers.
		listener.onStart();
		listener.onComplete(platform, CODE_UNREACHABLE, new SocializeEntity());
	}
}
