/*
 * A popup holding a TimePicker and a title, with the picker configured by timer type at
 * construction. Plan timers get zero-padded hours and minutes in one-minute steps. Delay timers
 * get unpadded hours and five-minute steps, and any other type gets the picker's defaults.
 * Pressing OK passes the picker's hour:minute text to the registered listener and then dismisses;
 * close only dismisses.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.ui.fragment.TimerBaseFragment;
import cn.lorlemex.utils.ResUtil;

public class TimePickPopupWindow extends PopupWindow {
    private Context mContext;
    private TimePicker mTimePicker;
    private TextView mTVTitle;
    private OnTimePickerOkClickListener mOnTimePickerOkClickListener;

    public TimePickPopupWindow(Context context) {
        // With a null title the layout's own title text stays, and plan mode is the default.
        this(context, null, TimerBaseFragment.TYPE_TIMER_PLAN);
    }

    public TimePickPopupWindow(Context context, int titleId, int type) {
        this(context, ResUtil.getString(titleId), type);
    }

    public TimePickPopupWindow(Context context, String title, int type) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_timepicker_pop, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        // A background drawable is set so that, with outside touch and focus on, touches outside
        // the window dismiss it.
        setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
        setFocusable(true);
        mTVTitle = (TextView) view.findViewById(R.id.tv_title_time_picker);
        mTimePicker = (TimePicker) view.findViewById(R.id.time_picker);
        // The picker comes from the inflated layout, so its wheels already exist when it is
        // configured here.
        if (type == TimerBaseFragment.TYPE_TIMER_PLAN) {
            mTimePicker.initBaseData("时", "分", true, true, 1);
        } else if (type == TimerBaseFragment.TYPE_TIMER_DELAY) {
            mTimePicker.initBaseData(" 小时", " 分钟", false, false, 5);
        } else {
            mTimePicker.initDefBaseData();
        }
        // An empty title keeps the layout's default text rather than blanking it.
        if (!TextUtils.isEmpty(title)) {
            mTVTitle.setText(title);
        }
        view.findViewById(R.id.tv_close_time_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.tv_ok_time_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTimePickerOkClickListener != null) {
                    // The time may be an empty string when either wheel has no usable selection.
                    mOnTimePickerOkClickListener.onTimeSelected(mTimePicker.getTimeStr());
                }
                dismiss();
            }
        });
    }

    public void setTitle(int resId) {
        setTitle(ResUtil.getString(resId));
    }

    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title) && mTVTitle != null) {
            mTVTitle.setText(title);
        }
    }

    /**
     * Expects hour:minute text; malformed input is ignored by the picker.
     */
    public void setStartTime(String time) {
        if (mTimePicker != null) {
            mTimePicker.setStartTime(time);
        }
    }

    public void setOnOkBtnClickListener(OnTimePickerOkClickListener onTimePickerOkClickListener) {
        this.mOnTimePickerOkClickListener = onTimePickerOkClickListener;
    }

    public interface OnTimePickerOkClickListener {
        void onTimeSelected(String time);
    }

}
