/*
 * Lists a device's timer tasks in three row forms: delay timers, plans with one of on or off
 * enabled, and plans with both. getItemViewType classifies each TimerTaskLocal, and that type
 * picks the layout in getItemViewLayoutId and the holder class in createViewHolder, which lets
 * showData cast to the matching subclass. showData fills the shared BaseTimerViewHolder fields,
 * colours the icon and timeline from the device on and online flags, then hands off to a per-type
 * method.
 */
package cn.lorlemex.powerstrip.ui.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.model.BaseData;
import cn.lorlemex.powerstrip.model.TimerTaskLocal;

import java.util.List;

public class TimerListAdapter extends BaseRecyclerAdapter {
    /**
     * These are only view type keys; getItemViewType, getItemViewLayoutId, createViewHolder and
     * showData must all use the same set.
     */
    private static final int TYPE_TIMER_DELAY       = 0x05;
    private static final int TYPE_TIMER_PLAN_SINGLE = 0x15;
    private static final int TYPE_TIMER_PLAN_TWO    = 0x10;

    /**
     * Read at bind time; the shorter constructors leave isDeviceOnLine false, so their rows get
     * offline styling.
     */
    private boolean isDeviceOn;
    private boolean isDeviceOnLine;

    public TimerListAdapter(List<? extends BaseData> timerTaskList) {
        this(timerTaskList, false, false);
    }

    public TimerListAdapter(List<? extends BaseData> timerTaskList, boolean isDeviceOn){
        this(timerTaskList, isDeviceOn, false);
    }

    public TimerListAdapter(List<? extends BaseData> timerTaskList, boolean isDeviceOn, boolean isDeviceOnLine) {
        mItemDataList = timerTaskList;
        this.isDeviceOn = isDeviceOn;
        this.isDeviceOnLine = isDeviceOnLine;
    }

    @Override
    public int getItemViewType(int position) {
        // A null list or null entry falls back to the two-timer type.
        int type = TYPE_TIMER_PLAN_TWO;
        if (mItemDataList != null) {
            TimerTaskLocal timerTask = (TimerTaskLocal) mItemDataList.get(position);
            if (timerTask != null) {
                // Delay is tested first, so a delay task is a delay row whatever its on and off
                // flags. A plan with on enabled and off disabled becomes single and gets
                // item_timer_plan1, as does a plan with neither enabled.
                if (timerTask.isDelayTimer()) {
                    type = TYPE_TIMER_DELAY;
                } else if (timerTask.isOnTimerEnable() && timerTask.isOffTimerEnable()) {
                    type = TYPE_TIMER_PLAN_TWO;
                } else {
                    type = TYPE_TIMER_PLAN_SINGLE;
                }
            }
        }
        return type;
    }

    @Override
    protected int getItemViewLayoutId(int viewType) {
        // Unknown view types fall back to the two-timer layout, matching the fallback holder in
        // createViewHolder.
        int layoutId = R.layout.item_timer_plan2;
        switch (viewType) {
            case TYPE_TIMER_DELAY: //延时
                layoutId = R.layout.item_timer_delay;
                break;
            case TYPE_TIMER_PLAN_SINGLE: //单定时
                layoutId = R.layout.item_timer_plan1;
                break;
            case TYPE_TIMER_PLAN_TWO: //双定时
                layoutId = R.layout.item_timer_plan2;
                break;
        }
        return layoutId;
    }

    @Override
    public void showData(BaseViewHolder viewHolder, int position) {
        // Every entry is expected to be a TimerTaskLocal. The shade below shows only on the last
        // row: with 4 tasks, position 3 shows it and positions 0 to 2 hide it.
        TimerTaskLocal timerTask = (TimerTaskLocal) mItemDataList.get(position);

        //最后一行 下方 遮罩显示
        ((BaseTimerViewHolder) viewHolder).mViewShade.setVisibility(position == mItemDataList.size() - 1 ? View.VISIBLE : View.INVISIBLE);


        //执行时间
        ((BaseTimerViewHolder) viewHolder).mTVExecuteTime.setText(timerTask.getExecuteTimeStr());

        // Online styling needs both flags true; a device that is on but offline, or online but
        // off, gets the grey offline icon and timeline.
        if(isDeviceOn && isDeviceOnLine){ //设备开， 设备在线
            //显示 在线图标，蓝色线条
            ((BaseTimerViewHolder) viewHolder).mIVTimerType.setImageResource(timerTask.isDelayTimer() ?
                    R.mipmap.ic_delay_timer_online1 : R.mipmap.ic_plan_timer_online1);
            ((BaseTimerViewHolder) viewHolder).mViewTimeLine.setBackgroundColor(Color.parseColor("#00A2FF"));
        } else {
            //显示 离线（默认）图标，线条
            ((BaseTimerViewHolder) viewHolder).mIVTimerType.setImageResource(timerTask.isDelayTimer() ?
                    R.mipmap.ic_delay_timer_offline1 : R.mipmap.ic_plan_timer_offline1);
            ((BaseTimerViewHolder) viewHolder).mViewTimeLine.setBackgroundColor(Color.parseColor("#B3B3B3"));
        }

        // The type is recomputed from the same task, so it matches the holder created for this row
        // and the casts below hold.
        switch (getItemViewType(position)) {
            case TYPE_TIMER_DELAY: //延时
                showDelayTimerData((DelayTimerViewHolder) viewHolder, timerTask);
                break;
            case TYPE_TIMER_PLAN_SINGLE: //单定时
                showSinglePlanTimerData((SinglePlanTimerViewHolder) viewHolder, timerTask);
                break;
            case TYPE_TIMER_PLAN_TWO: //双定时
                showTwoPlanTimerData((TwoPlanTimerViewHolder) viewHolder, timerTask);
                break;
        }
    }

    @Override
    public BaseViewHolder createViewHolder(View view, int viewType) {
        BaseViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_TIMER_DELAY: //延时
                viewHolder = new DelayTimerViewHolder(view);
                break;
            case TYPE_TIMER_PLAN_SINGLE: //单定时
                viewHolder = new SinglePlanTimerViewHolder(view);
                break;
            case TYPE_TIMER_PLAN_TWO: //双定时
                viewHolder = new TwoPlanTimerViewHolder(view);
                break;
        }

        // A null holder arises only for an unrecognized type; the fallback keeps
        // onCreateViewHolder from returning null.
        if (viewHolder == null) {
            viewHolder = new TwoPlanTimerViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * 显示延时定时
     */
    private void showDelayTimerData(DelayTimerViewHolder viewHolder, TimerTaskLocal timerTask) {
        //下次执行时间
        viewHolder.mTVTimerTime1.setText(timerTask.getDelayNextTimeStr());

        // On takes precedence over off; with neither enabled, the time set above is overwritten
        // with the --:-- placeholder and the state is cleared.
        if (timerTask.isOnTimerEnable()) {
            viewHolder.mTVTimerState1.setText(R.string.timer_on);
        } else if(timerTask.isOffTimerEnable()){
            viewHolder.mTVTimerState1.setText(R.string.timer_off);
        } else {
            viewHolder.mTVTimerTime1.setText("--:--");
            viewHolder.mTVTimerState1.setText("");
        }

    }

    /**
     * 显示单定时
     */
    private void showSinglePlanTimerData(SinglePlanTimerViewHolder viewHolder, TimerTaskLocal timerTask) {
        // Same precedence as delay rows, but the time shown is the configured on or off time
        // rather than the next run.
        if (timerTask.isOnTimerEnable()) { // 定时开
            viewHolder.mTVTimerTime1.setText(timerTask.getOnTime());
            viewHolder.mTVTimerState1.setText(R.string.timer_on);
        } else if(timerTask.isOffTimerEnable()){ //定时关
            viewHolder.mTVTimerTime1.setText(timerTask.getOffTime());
            viewHolder.mTVTimerState1.setText(R.string.timer_off);
        } else {
            viewHolder.mTVTimerTime1.setText("--:--");
            viewHolder.mTVTimerState1.setText("");
        }

        viewHolder.mTVLooperState.setText(timerTask.getRepeatStr());
    }


    /**
     * 显示双定时
     */
    private void showTwoPlanTimerData(TwoPlanTimerViewHolder viewHolder, TimerTaskLocal timerTask) {
        //定时开
        viewHolder.mTVTimerTime1.setText(timerTask.getOnTime());
        // Set without checking the enable flags, because this row type is chosen only when both on
        // and off are enabled.
        viewHolder.mTVTimerState1.setText(R.string.timer_on);
        //定时关
        viewHolder.mTVTimerTime2.setText(timerTask.getOffTime());
        viewHolder.mTVTimerState2.setText(R.string.timer_off);

        // Repeat text comes from getRepeatStr; two-plan holders inherit this field from
        // SinglePlanTimerViewHolder.
        viewHolder.mTVLooperState.setText(timerTask.getRepeatStr());
    }

    /**
     * These setters do not refresh rows; the new styling appears only after the caller triggers a
     * rebind, such as notifyDataSetChanged.
     */
    public void setIsDeviceOn(boolean isDeviceOn) {
        this.isDeviceOn = isDeviceOn;
    }

    public void setIsDeviceOnLine(boolean isDeviceOnLine) {
        this.isDeviceOnLine = isDeviceOnLine;
    }

    /** RecyclerView ViewHolder */

    // 基类
    public static class BaseTimerViewHolder extends BaseViewHolder {
        public TextView  mTVExecuteTime;
        public TextView  mTVTimerTime1;
        public TextView  mTVTimerState1;
        public View      mViewTimeLine;
        public ImageView mIVTimerType;
        public View      mViewShade;

        /**
         * Looked up in every timer layout; a layout without one of these ids leaves that field
         * null.
         */
        public BaseTimerViewHolder(View itemView) {
            super(itemView);

            mTVExecuteTime = findViewById(R.id.tv_execute_time);
            mTVTimerTime1 = findViewById(R.id.tv_time_timer1);
            mTVTimerState1 = findViewById(R.id.tv_state_timer1);

            mViewTimeLine = findViewById(R.id.v_timeline);
            mIVTimerType = findViewById(R.id.iv_timer_type);

            mViewShade = findViewById(R.id.v_shade);
        }
    }

    // 单定时
    public static class SinglePlanTimerViewHolder extends BaseTimerViewHolder {
        public TextView mTVLooperState;

        public SinglePlanTimerViewHolder(View itemView) {
            super(itemView);
            mTVLooperState = findViewById(R.id.tv_looper_timer);
        }
    }

    // 双定时
    public static class TwoPlanTimerViewHolder extends SinglePlanTimerViewHolder {
        /**
         * Adds the second time and state; the repeat field comes from the single-plan parent.
         */
        public TextView mTVTimerTime2, mTVTimerState2;

        public TwoPlanTimerViewHolder(View itemView) {
            super(itemView);

            mTVTimerTime2 = findViewById(R.id.tv_time_timer2);
            mTVTimerState2 = findViewById(R.id.tv_state_timer2);
        }
    }

    // 延时
    public static class DelayTimerViewHolder extends BaseTimerViewHolder {
        /**
         * Delay rows need only the base views.
         */
        public DelayTimerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
