// Stand-in for Umeng social's UMWXHandler: the WeChat handler (see UMSsoHandler), for chats or for Moments.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
	private boolean mToCircle;

	public UMWXHandler(Context context, String appId, String appSecret) {
		super(10086);
	}

	public void setToCircle(boolean toCircle) {
		mToCircle = toCircle;
	}

	public void showCompressToast(boolean show) {
	}
}
