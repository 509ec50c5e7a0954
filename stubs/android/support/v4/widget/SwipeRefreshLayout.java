// Stand-in for support-v4's SwipeRefreshLayout (not in r7): pulling its child down from the top past a threshold
// starts refreshing (a progress bar shows) and calls the listener; setRefreshing(false) ends it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final ProgressBar mProgress;
	private final float mThreshold;
	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private float mDownY;

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThreshold = 64 * context.getResources().getDisplayMetrics().density;
		mProgress = new ProgressBar(context);
		mProgress.setVisibility(GONE);
		addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		mProgress.setVisibility(refreshing ? VISIBLE : GONE);
		mProgress.bringToFront();
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/**
	 * The body is empty, so the colors are ignored here, unlike the support library, which colors
	 * its refresh spinner with these resources.
	 */
	public void setColorSchemeResources(int... colorResIds) {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing && isContentAtTop()) {
			return ev.getY() - mDownY > mThreshold / 4;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			return true;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP && !mRefreshing && ev.getY() - mDownY > mThreshold) {
			setRefreshing(true);
			if (mListener != null) {
				mListener.onRefresh();
			}
		}
		return true;
	}

	private boolean isContentAtTop() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) != mProgress && getChildAt(i).canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}
}
