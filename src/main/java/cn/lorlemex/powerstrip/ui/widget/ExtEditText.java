/*
 * Extends EditText so that a tap on the left or right compound drawable goes to its own listener
 * instead of the normal text handling. onTouchEvent checks each touch release against the drawable
 * bounds. The right icon is tested first, and a hit consumes the event; otherwise the touch falls
 * through to the stock EditText handling.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ExtEditText extends EditText {

    public ExtEditText(Context context) {
        super(context);
    }

    public ExtEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExtEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Indexes into the four-element array returned by getCompoundDrawables, which is ordered left,
     * top, right, bottom; only the left and right entries are used.
     */
    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;

    private DrawableRightListener mRightListener;
    private DrawableLeftListener mLeftListener;

    public interface DrawableLeftListener {
        public void onDrawableLeftClick(View view);
    }

    public interface DrawableRightListener {
        public void onDrawableRightClick(View view);
    }

    public void setDrawableLeftListener(DrawableLeftListener listener) {
        this.mLeftListener = listener;
    }

    public void setDrawableRightListener(DrawableRightListener listener) {
        this.mRightListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is examined, so a press that is dragged and released on an icon counts as
        // a click, while down and move events pass through untouched.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (mRightListener != null) {
                    Drawable drawableRight = getCompoundDrawables()[DRAWABLE_RIGHT];
                    // X is relative to this view, so the icon starts at its width less the right
                    // padding and the icon's width.
                    if (drawableRight != null && event.getX() >= (getWidth() - drawableRight.getBounds().width() - getPaddingRight())) {
                        // Returning true skips super, so EditText's own handling of this release
                        // does not run.
                        mRightListener.onDrawableRightClick(this);
                        return true;
                    }
                }
                if (mLeftListener != null) {
                    Drawable drawableLeft = getCompoundDrawables()[DRAWABLE_LEFT];
                    // The hit zone runs from the view's left edge to the left padding plus the
                    // icon width; for example, padding 8 and a 24 px icon accept X up to 32.
                    if (drawableLeft != null && event.getX() <= (getPaddingLeft() + drawableLeft.getBounds().width())) {
                        mLeftListener.onDrawableLeftClick(this);
                        return true;
                    }
                }
                break;
        }
        // Reached for every event other than a release, and for releases that hit no icon or have
        // no listener.
        return super.onTouchEvent(event);
    }
}
