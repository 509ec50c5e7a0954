/*
 * Draws one dot per ViewPager page, centered horizontally, and tracks the selected page through
 * the page-change callback.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import cn.lorlemex.utils.DensityUtil;

/**
 * ViewPager 的圆点指示器，当前页为实心白点
 */
public class CircleIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private int mCount;
    private int mCurrent;

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = DensityUtil.dip2px(context, 4);
        mGap = DensityUtil.dip2px(context, 10);
    }

    public void setViewPager(ViewPager viewPager) {
        // The page count is read only here, so pages added later are not shown until setViewPager
        // is called again.
        mCount = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        mCurrent = viewPager.getCurrentItem();
        // Replaces any listener previously set on the pager through this method.
        viewPager.setOnPageChangeListener(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Total row width: 3 dots with radius 4 and gap 10 give 3*8 + 2*10 = 44 px.
        float width = mCount * mRadius * 2 + Math.max(0, mCount - 1) * mGap;
        // The first center lies half the leftover width in, plus one radius; a 100 px wide view
        // gives (100-44)/2 + 4 = 32.
        float x = (getWidth() - width) / 2 + mRadius;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mCurrent ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x, getHeight() / 2f, mRadius, mPaint);
            x += mRadius * 2 + mGap;
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrent = position;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
