/*
 * Two wheels, one for hours and one for minutes, whose entries are built as strings from a suffix,
 * a zero-padding flag and a minute step. Values are read back by cutting the suffix from the
 * selected entry. Start times are set by mapping the hour and minute to wheel indices. The wheels
 * are found only in onFinishInflate, so the picker must come from a layout and be inflated before
 * initBaseData, initDefBaseData or setStartTime is called.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cn.lorlemex.powerstrip.R;

import java.util.ArrayList;

public class TimePicker extends LinearLayout {
    /**
     * Returned by getHour and getMinute when the wheel is missing or its text can't be parsed.
     */
    public static final int ILLEGAL_TIME = -1;
    protected WheelView mWheelHour;
    protected WheelView mWheelMinute;
    protected ArrayList<String> hourList = null;
    protected ArrayList<String> minuteList = null;
    protected String hourSuffix = "";
    protected String minuteSuffix = "";
    protected boolean isHourNeedDouble = false;
    protected boolean isMinuteNeedDouble = false;
    /**
     * Minutes between wheel entries. It must divide 60, otherwise initTimeData resets it to 1.
     */
    protected int minuteOffset = 1;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.layout_time_picker, this);
        mWheelHour = (WheelView) findViewById(R.id.hour);
        mWheelMinute = (WheelView) findViewById(R.id.minute);
    }

    public void initDefBaseData() {
        // Uses the fields as they stand and, unlike initBaseData, does not reset the wheel
        // positions.
        initTimeData();
        mWheelHour.setData(hourList);
        mWheelMinute.setData(minuteList);
    }

    public void initBaseData(String hourSuffix, String minuteSuffix,
                             boolean isHourNeedDouble, boolean isMinuteNeedDouble, int minuteOffset) {
        this.hourSuffix = hourSuffix;
        this.minuteSuffix = minuteSuffix;
        this.isHourNeedDouble = isHourNeedDouble;
        this.isMinuteNeedDouble = isMinuteNeedDouble;
        this.minuteOffset = minuteOffset;
        // The fields must be stored before initTimeData, which reads them to build the lists.
        initTimeData();
        mWheelHour.setData(hourList);
        mWheelHour.setDefault(0);
        mWheelMinute.setData(minuteList);
        mWheelMinute.setDefault(0);
    }

    private void initTimeData() {
        if (hourList == null) {
            hourList = new ArrayList<String>();
        }
        for (int i = 0; i < 24; i++) {
            String hourStr = String.valueOf(i);
            // With padding and the suffix 时, hour 7 becomes 07时.
            if (isHourNeedDouble && i < 10) {
                hourStr = "0" + hourStr;
            }
            hourStr += hourSuffix;
            hourList.add(hourStr);
        }
        if (minuteList == null) {
            minuteList = new ArrayList<String>();
        }
        // A step of 5 gives 12 entries: 0, 5, up to 55. A step of 7 does not divide 60, so it
        // becomes 1 and gives 60 entries.
        if (!(60 % minuteOffset == 0)) {
            minuteOffset = 1;
        }
        int minuteLength = 60 / minuteOffset;
        for (int i = 0; i < minuteLength; i++) {
            int showMinute = i * minuteOffset;
            String minuteStr = String.valueOf(showMinute);
            if (isMinuteNeedDouble && showMinute < 10) {
                minuteStr = "0" + minuteStr;
            }
            minuteStr += minuteSuffix;
            minuteList.add(minuteStr);
        }
    }

    public interface OnHourPickListener {
        void onPickDate(int position1, int position2);
    }

    public void setStartTime(String time) {
        // 08:30 splits into hour 8 and minute 30, which the setters below map to wheel indices.
        // Negative or non-numeric parts are ignored.
        if (!TextUtils.isEmpty(time) && time.contains(":")) {
            String[] timeSplit = time.split(":");
            if (timeSplit.length == 2) {
                try {
                    int hour = Integer.parseInt(timeSplit[0]);
                    int minute = Integer.parseInt(timeSplit[1]);
                    if (hour >= 0 && minute >= 0) {
                        setStartTime(hour, minute);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setStartTime(int hourIndex, int minuteIndex) {
        setStartHour(hourIndex);
        setStartMinute(minuteIndex);
    }

    public void setStartHour(int hourIndex) {
        // Hour entries start at 0 in steps of 1, so an hour is its own index; 24 or more is
        // ignored.
        if (hourIndex >= 0 && hourList != null && hourList.size() > hourIndex) {
            mWheelHour.setDefault(hourIndex);
        }
    }

    public void setStartMinute(int minuteIndex) {
        // The bound is checked on the wheel index the minute maps to, so with a step of 5 the
        // minutes 0 to 59 are all taken.
        if (minuteIndex >= 0 && minuteList != null && minuteList.size() > minuteIndex / minuteOffset) {
            // A minute of 30 with a step of 5 maps to index 6, the entry showing 30.
            int i = (int) Math.ceil(minuteIndex / minuteOffset);
            mWheelMinute.setDefault(i);
        }
    }

    /**
     * Joins the suffix-free parts, for example 08:30 in plan mode or 2:15 in delay mode. Returns
     * empty if either part is empty.
     */
    public String getTimeStr() {
        String hourStr = getHourStr();
        String minuteStr = getMinuteStr();
        if (!TextUtils.isEmpty(hourStr) && !TextUtils.isEmpty(minuteStr)) {
            return hourStr + ":" + minuteStr;
        }
        return "";
    }

    public int getHour() {
        int hour = ILLEGAL_TIME;
        if (mWheelHour != null) {
            String hourStr = mWheelHour.getSelectedText();
            // The suffix is cut from the end by its length, so 07时 becomes 07 and parses to 7.
            if (!TextUtils.isEmpty(hourStr) && hourStr.contains(hourSuffix)) {
                hourStr = hourStr.substring(0, hourStr.length() - hourSuffix.length());
                try {
                    hour = Integer.parseInt(hourStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return hour;
    }

    public String getHourStr() {
        if (mWheelHour == null) {
            return "";
        } else {
            String hourStr = mWheelHour.getSelectedText();
            if (!TextUtils.isEmpty(hourStr) && hourStr.contains(hourSuffix)) {
                hourStr = hourStr.substring(0, hourStr.length() - hourSuffix.length());
            } else {
                // An entry without the suffix yields an empty part, which makes getTimeStr return
                // empty.
                hourStr = "";
            }
            return hourStr;
        }
    }

    public int getMinute() {
        int minute = ILLEGAL_TIME;
        if (mWheelMinute != null) {
            String minuteStr = mWheelMinute.getSelectedText();
            // Same cut as getHour: with the suffix " 分钟", the entry 15 分钟 gives 15.
            if (!TextUtils.isEmpty(minuteStr) && minuteStr.contains(minuteSuffix)) {
                minuteStr = minuteStr.substring(0, minuteStr.length() - minuteSuffix.length());
                try {
                    minute = Integer.parseInt(minuteStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return minute;
    }

    public String getMinuteStr() {
        if (mWheelMinute == null) {
            return "";
        } else {
            String minuteStr = mWheelMinute.getSelectedText();
            if (!TextUtils.isEmpty(minuteStr) && minuteStr.contains(minuteSuffix)) {
                minuteStr = minuteStr.substring(0, minuteStr.length() - minuteSuffix.length());
            } else {
                minuteStr = "";
            }
            return minuteStr;
        }
    }
}
