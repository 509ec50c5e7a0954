/*
 * A composite view, inflated from a layout, that holds two NumberPickers for choosing an hour and
 * a minute. Their ranges come from Calendar's actual bounds for HOUR_OF_DAY and MINUTE. A change
 * on either picker reports both current values to the registered listener. setData writes the
 * pickers, while getData and the getters read them back.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import cn.lorlemex.powerstrip.R;

import java.util.Calendar;

public class HourPicker extends FrameLayout implements NumberPicker.OnValueChangeListener {

    private NumberPicker mHourView;
    private NumberPicker mMinuteView;
    private OnHourPickListener mListener;
    /**
     * Multiplier applied to the minute picker's value in getData; it stays 1 here, so the picker
     * value is used directly as minutes.
     */
    private int mMinuteDelta = 1;

    public HourPicker(Context context) {
        super(context);
        init();
    }

    public HourPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HourPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor runs this before any other method, because the picker fields stay null
     * until these lookups.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_hour_picker, this);
        Calendar calendar = Calendar.getInstance();
        // The hour picker is the view with id second, and the minute picker the one with id third;
        // both use this class as their change listener.
        mHourView = (NumberPicker) findViewById(R.id.second);
        mHourView.setEditable(false);//无法编辑
        // Bounds are read from Calendar rather than hard-coded; for a Gregorian calendar this
        // gives 0 to 23.
        mHourView.setMinValue(calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        mHourView.setMaxValue(calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        mHourView.setOnValueChangedListener(this);
        mMinuteView = (NumberPicker) findViewById(R.id.third);
        mMinuteView.setEditable(false);//无法编辑
        mMinuteView.setMinValue(calendar.getActualMinimum(Calendar.MINUTE));
        mMinuteView.setMaxValue(calendar.getActualMaximum(Calendar.MINUTE));
        mMinuteView.setOnValueChangedListener(this);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (mListener != null) {
            mListener.onPickDate(mHourView.getValue(), mMinuteView.getValue());
        }
    }

    public void setOnDatePickListener(OnHourPickListener l) {
        mListener = l;
    }

    public interface OnHourPickListener {
        public void onPickDate(int hour, int minute);
    }

    public void setData(int hour, int minute) {
        mHourView.setValue(hour);
        mMinuteView.setValue(minute);
    }

    /**
     * Builds today's date at the chosen hour and minute in the default time zone, while seconds
     * and milliseconds keep the current clock; picking 7 and 30 at 14:05:12.345 yields today at
     * 07:30:12.345.
     */
    public long getData() {
        int hour = mHourView.getValue();
        int minute = mMinuteView.getValue();

        Calendar c=Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY,hour);
        c.set(Calendar.MINUTE, mMinuteDelta * minute);
        return c.getTimeInMillis();
    }

    public int getHour() {
        return mHourView.getValue();
    }

    public int getMinute() {
        return mMinuteView.getValue();
    }
}
