// Stand-in for Umeng update's UmengUpdateAgent (a remote update service): no update server is reachable, so every
// check answers "no new version" (status 1) to the listener on the main thread, and logs the check.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {
	public static final String TAG = "UmengUpdateAgent";
	private static UmengUpdateListener sListener;

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void update(Context context) {
		check("update");
	}

	public static void forceUpdate(Context context) {
		check("forceUpdate");
	}

	/**
	 * Only a response with an update would have something to offer; this stand-in never gives one.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}

	private static void check(String how) {
		Log.i(TAG, how);
		final UmengUpdateListener listener = sListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onUpdateReturned(1, new UpdateResponse());
				}
			});
		}
	}
}
