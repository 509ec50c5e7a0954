// Stand-in for support-v4's DrawerLayout (not in r7): the first child is the content; a child whose
// android:layout_gravity is left/start or right/end is a drawer, shown over the content when opened (at once, no
// animation) and hidden when closed; a tap outside an open drawer closes it. The listener hears slide 1/0,
// opened and closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
	public static final int LOCK_MODE_UNLOCKED = 0;
	public static final int LOCK_MODE_LOCKED_CLOSED = 1;

	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		void onDrawerStateChanged(int newState);
	}

	private DrawerListener mListener;

	public DrawerLayout(Context context) {
		this(context, null);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawerListener(DrawerListener listener) {
		mListener = listener;
	}

	/**
	 * Kept for a swipe to open, which this stand-in does not offer; openDrawer works in every mode.
	 */
	public void setDrawerLockMode(int lockMode, int edgeGravity) {
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (drawerGravity(getChildAt(i)) != 0) {
				getChildAt(i).setVisibility(INVISIBLE);
			}
		}
	}

	public void openDrawer(int gravity) {
		// A gravity with no drawer does nothing here, unlike DrawerLayout, whose openDrawer and
		// closeDrawer throw IllegalArgumentException.
		View drawer = findDrawer(gravity);
		if (drawer != null && drawer.getVisibility() != VISIBLE) {
			drawer.setVisibility(VISIBLE);
			drawer.bringToFront();
			if (mListener != null) {
				mListener.onDrawerSlide(drawer, 1f);
				mListener.onDrawerOpened(drawer);
			}
		}
	}

	public void closeDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null && drawer.getVisibility() == VISIBLE) {
			drawer.setVisibility(INVISIBLE);
			if (mListener != null) {
				mListener.onDrawerSlide(drawer, 0f);
				mListener.onDrawerClosed(drawer);
			}
		}
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && drawer.getVisibility() == VISIBLE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (drawerGravity(child) != 0 && child.getVisibility() == VISIBLE
						&& (ev.getX() < child.getLeft() || ev.getX() > child.getRight())) {
					closeDrawer(drawerGravity(child));
					return true;
				}
			}
		}
		return false;
	}

	private View findDrawer(int gravity) {
		int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int i = 0; i < getChildCount(); i++) {
			if (drawerGravity(getChildAt(i)) == wanted) {
				return getChildAt(i);
			}
		}
		return null;
	}

	/** Gravity.LEFT or Gravity.RIGHT for a drawer, 0 for the content */
	private int drawerGravity(View child) {
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
			return 0;
		}
		int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT ? horizontal : 0;
	}
}
