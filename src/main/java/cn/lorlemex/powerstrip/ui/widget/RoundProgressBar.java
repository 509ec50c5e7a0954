/*
 * A custom view that draws a ring track and a progress arc starting at the top and running
 * clockwise. Progress is a fraction from 0 to 1. It is set directly or animated through a list of
 * TimerTask steps, each animating linearly from the previous step's target to its own over its own
 * duration and then chaining to the next step. computeScroll, which the framework calls while
 * drawing, reports changed progress to an optional listener. Those reports are rate-limited by
 * callbackListenerMinInterval except at completion, which also fires onFinish.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.lorlemex.powerstrip.R;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.List;

/**
 * 圆形进度条
 */

public class RoundProgressBar extends View {
    /**
     * 进度的监听器
     */
    public interface OnProgressChangeListener {
        void onProgressChange(float progress);

        void onFinish();
    }

    /**
     * Animator for the current step only; it is replaced each time one step chains to the next.
     */
    private ValueAnimator valueAnimator;

    private int mRoundColor = 0;
    private int mRoundProgressColor;
    private float mRoundWidth;
    /**
     * 当前进度
     */
    private float mCurrentProgress = 0;

    /**
     * The last value passed to the listener; computeScroll reports only when progress differs from
     * it.
     */
    private float lastProgress = 0;
    private OnProgressChangeListener mOnProgressChangeListener;
    /**
     * Time of the last listener report; it is reset to 0 on completion or cancel so the next
     * report is not held back by the interval.
     */
    private long lastUpdateTime = 0L;
    private long callbackListenerMinInterval = 0; /*回调 onProgressChange 的最小间隔，默认为 0，由外面调整*/

    /**
     * Position in mTimerTasks of the step now being animated.
     */
    private int mTimerTaskIndex = 0;
    private List<TimerTask> mTimerTasks;

    private Paint mPaint = new Paint();

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RoundProgressBar);
        mRoundColor = typedArray.getColor(R.styleable.RoundProgressBar_roundColor, 0);
        mRoundProgressColor = typedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, 0);
        // Stroke width defaults to 10 dp converted to pixels, for example 30 px on a screen with
        // density 3.
        mRoundWidth = typedArray.getDimensionPixelSize(R.styleable.RoundProgressBar_roundWidth, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        // This start value is not clamped, unlike values given to setCurrentProgress.
        mCurrentProgress = typedArray.getFloat(R.styleable.RoundProgressBar_startProgress, 0);
        typedArray.recycle();
    }

    public void setRoundColor(int roundColor) {
        mRoundColor = roundColor;
    }

    public void setRoundProgressColor(int roundProgressColor) {
        mRoundProgressColor = roundProgressColor;
    }

    /**
     * Clamps the value to the range 0 to 1 and redraws; the listener is then told from
     * computeScroll. A running step animation is not stopped, and its next frame sets the value
     * again.
     */
    public synchronized void setCurrentProgress(float percentage) {
        if (percentage < 0) {
            percentage = 0;
        }
        if (percentage >= 1) {
            percentage = 1;
            lastUpdateTime = 0;
        }
        mCurrentProgress = percentage;
        invalidate();
    }

    public void setRoundWidth(float roundWidth) {
        mRoundWidth = roundWidth;
    }

    public int getRoundColor() {
        return mRoundColor;
    }

    public int getRoundProgressColor() {
        return mRoundProgressColor;
    }

    public synchronized float getCurrentProgress() {
        return mCurrentProgress;
    }

    public float getRoundWidth() {
        return mRoundWidth;
    }

    public OnProgressChangeListener getOnProgressChangeListener() {
        return mOnProgressChangeListener;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener onProgressChangeListener) {
        this.mOnProgressChangeListener = onProgressChangeListener;
    }

    public long getCallbackListenerMinInterval() {
        return callbackListenerMinInterval;
    }

    public void setCallbackListenerMinInterval(long callbackListenerMinInterval) {
        this.callbackListenerMinInterval = callbackListenerMinInterval;
    }

    /**
     * Starts the animation for step mTimerTaskIndex. The first step starts from 0 rather than from
     * the current progress, and later steps start from the previous step's toPercent. mTimerTasks
     * must be non-null and the index in range.
     */
    private void valueAnimator() {
        float startValue = 0f;
        if (mTimerTaskIndex != 0) {
            startValue = mTimerTasks.get(mTimerTaskIndex - 1).getToPercent();
        }

        float endValue = mTimerTasks.get(mTimerTaskIndex).getToPercent();

        valueAnimator = ValueAnimator.ofFloat
                (startValue, endValue);

        valueAnimator.setDuration(mTimerTasks.get(mTimerTaskIndex).getUseTime());

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentProgress = (float) animation.getAnimatedValue();
                // At 99% of a step, the next step is started early so steps run without a gap;
                // with steps to 0.4 over 1000 ms and then to 1.0 over 500 ms, the second begins
                // near 990 ms and rises from 0.4.
                if (animation.getAnimatedFraction() >= 0.99) {
                    if (mTimerTaskIndex + 1 != mTimerTasks.size()) {
                        // Cancelling before the next step starts keeps a single animator writing
                        // mCurrentProgress.
                        valueAnimator.cancel();
                        ++mTimerTaskIndex;
                        valueAnimator();
                    } else if (animation.getAnimatedFraction() == 1) {
                        lastUpdateTime = 0;
                    }
                }

                // Redraws on every frame; the redraw also drives computeScroll's listener report.
                invalidate();
            }
        });

        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.start();
    }

    /**
     * Linear interpolation between two integers, truncated toward zero; fraction 0.5 from 10 to 15
     * gives 12.5, returned as 12.
     */
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int startInt = startValue;
        return (int) (startInt + fraction * (endValue - startInt));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre is taken from the width for both axes. The radius is pulled in by half the
        // stroke so the ring stays inside the view; width 200 and stroke 20 give centre 100 and
        // radius 90.
        int centre = getWidth() / 2;
        int radius = (int) (centre - mRoundWidth / 2);
        mPaint.setColor(mRoundColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRoundWidth);
        mPaint.setAntiAlias(true);
        canvas.drawCircle(centre, centre, radius, mPaint);
        mPaint.setStrokeWidth(mRoundWidth);
        mPaint.setColor(mRoundProgressColor);
        RectF oval = new RectF(centre - radius, centre - radius, centre
                + radius, centre + radius);
        mPaint.setStyle(Paint.Style.STROKE);
        // The sweep starts at -90 degrees, the top, and covers 360 times the progress clockwise;
        // 0.25 draws a quarter arc.
        canvas.drawArc(oval, -90, 360 * mCurrentProgress, false, mPaint);

    }

    @Override
    public void computeScroll() {
        if (mOnProgressChangeListener != null) {
            if (lastProgress != mCurrentProgress) {
                // Reports when the interval has passed since the last report, and always at
                // exactly 1, so completion is never throttled away.
                if (System.currentTimeMillis() - lastUpdateTime >=
                        callbackListenerMinInterval || mCurrentProgress == 1) {
                    lastUpdateTime = System.currentTimeMillis();
                    mOnProgressChangeListener.onProgressChange(mCurrentProgress);
                    // onFinish fires again only after progress leaves 1 and comes back, because
                    // lastProgress then equals 1.
                    if (mCurrentProgress == 1) {
                        mOnProgressChangeListener.onFinish();
                    }
                    lastProgress = mCurrentProgress;
                }
            }
        }
    }


    /**
     * Stops any step sequence first so the animator cannot lower the value after it is set to 1.
     */
    public void finish() {
        cancelTimerTask();
        setCurrentProgress(1f);
    }

    /**
     * Drops the task list and the index, so a later sequence must be passed again to
     * startTimerTasks; the progress keeps its current value.
     */
    public void cancelTimerTask() {
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        lastUpdateTime = 0;
        mTimerTaskIndex = 0;
        mTimerTasks = null;
    }

    /**
     * Replaces any running sequence and restarts from the first step; a null or empty list only
     * cancels the current animation.
     */
    public synchronized void startTimerTasks(List<TimerTask> timerTasks) {
        mTimerTaskIndex = 0;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        mTimerTasks = timerTasks;
        if (mTimerTasks != null && mTimerTasks.size() > 0) {
            valueAnimator();
        }
    }
}
