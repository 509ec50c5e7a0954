// Stand-in for Umeng social's UMSsoHandler (signing in to a platform's own app): no platform app is here, so
// adding it and its result callback do nothing; it keeps its request code and link.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
	private final int mRequestCode;
	private String mTargetUrl;

	protected UMSsoHandler(int requestCode) {
		mRequestCode = requestCode;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	public void addToSocialSDK() {
	}

	public void setTargetUrl(String targetUrl) {
		mTargetUrl = targetUrl;
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
