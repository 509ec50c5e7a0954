/*
 * A single-column picker over a list of strings. It draws the selected item centered, with up to
 * two neighbours above and below, and it moves the selection as the finger drags by whole item
 * heights. setData and setDefault keep the index inside the data, and getSelectedText reads the
 * selected item.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.lorlemex.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择：上下拖动切换，选中项居中显示
 */
public class WheelView extends View {
    /** 上下各显示的项数 */
    private static final int HALF_VISIBLE = 2;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mItemHeight;
    /**
     * Holds the caller's list as given, not a copy.
     */
    private List<String> mData = new ArrayList<String>();
    private int mSelected;
    private float mLastY;
    private float mOffset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemHeight = DensityUtil.dip2px(context, 40);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(DensityUtil.dip2px(context, 18));
    }

    public void setData(ArrayList<String> data) {
        mData = data == null ? new ArrayList<String>() : data;
        // Clamps the old selection into the new list; for an empty list it becomes 0.
        mSelected = Math.max(0, Math.min(mSelected, mData.size() - 1));
        invalidate();
    }

    public void setDefault(int index) {
        // Out-of-range indexes are ignored, which covers every index when the list is empty.
        if (index >= 0 && index < mData.size()) {
            mSelected = index;
            invalidate();
        }
    }

    public String getSelectedText() {
        // Returns an empty string when there is no data.
        return mSelected < mData.size() ? mData.get(mSelected) : "";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (mItemHeight * (HALF_VISIBLE * 2 + 1)), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        for (int i = -HALF_VISIBLE; i <= HALF_VISIBLE; i++) {
            int index = mSelected + i;
            if (index < 0 || index >= mData.size()) {
                continue;
            }
            mPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            // Subtracting half of ascent plus descent shifts the baseline so the text is
            // vertically centered on its row.
            float y = centerY + i * mItemHeight - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(mData.get(index), getWidth() / 2f, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                mOffset = 0;
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up makes the offset positive and moves the selection to later items.
                mOffset += mLastY - event.getY();
                mLastY = event.getY();
                // Moves whole rows only: with 40 px rows, a 90 px upward drag gives 2 steps and
                // carries the remaining 10 px into the next move.
                int steps = (int) (mOffset / mItemHeight);
                if (steps != 0) {
                    mOffset -= steps * mItemHeight;
                    // The target is clamped to the list bounds; on an empty list setDefault
                    // ignores it.
                    setDefault(Math.max(0, Math.min(mData.size() - 1, mSelected + steps)));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
