// Stand-in for Umeng feedback's FeedbackAgent (a remote feedback service with its own screens): no service is
// reachable, so it opens nothing and only logs that feedback was asked for.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
	public static final String TAG = "FeedbackAgent";

	public FeedbackAgent(Context context) {
	}

	public void startFeedbackActivity() {
		Log.i(TAG, "startFeedbackActivity");
	}

	public void openFeedbackPush() {
	}

	public void sync() {
	}
}
