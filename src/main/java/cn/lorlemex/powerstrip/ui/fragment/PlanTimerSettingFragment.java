/*
 * Edits a plan timer, made up of an on time, an off time and an optional set of repeat weekdays.
 * It builds on TimerBaseFragment, which supplies the time fields, the repeat switch, the save
 * button, deviceLID and timerTaskLocal. The weekday rows toggle the numbers 1 (Monday) to 7
 * (Sunday) in repeatWeekday and show or hide a matching tick. The repeat switch shows or hides the
 * weekday panel; adding a day turns the switch on, and removing the last day turns it off.
 * getNeedSetTimer checks the fields and writes the times and a weekday string into timerTaskLocal,
 * creating one if none exists. findView has to run before the switch's checked state is set,
 * because the switch listener changes mLLWeekday.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.model.TimerTaskLocal;
import cn.lorlemex.powerstrip.ui.widget.TimePickPopupWindow;
import cn.lorlemex.utils.StatisticsUtil;
import cn.lorlemex.utils.TimerUtil;
import cn.lorlemex.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class PlanTimerSettingFragment extends TimerBaseFragment {

    /**
     * Filled Monday to Sunday in order, so a weekday number d maps to its tick at index d - 1.
     */
    private List<ImageView> repeatTickViewList;

    private LinearLayout mLLWeekday;
    private ImageView mIVTickMonday;
    private ImageView mIVTickTuesday;
    private ImageView mIVTickWednesday;
    private ImageView mIVTickThursday;
    private ImageView mIVTickFriday;
    private ImageView mIVTickSaturday;
    private ImageView mIVTickSunday;

    //weekday repeated select
    private List<Integer> repeatWeekday;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When editing, the task's saved days are the starting selection. When adding, the list
        // stays null until a day is tapped or the switch is turned on.
        if(timerTaskLocal != null)
            repeatWeekday = timerTaskLocal.getRepeatWeekday();

        // A different statistics page name is recorded for adding and for editing.
        StatisticsUtil.onEvent(getContext(), isTimerAdd ? "pv_plan_timer_add" : "pv_plan_timer_edit");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_plan_timer;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findView();
        setListeners();

        // Set after setListeners so the listener can react to the change. Setting false on a
        // switch that is already unchecked fires no change, and findView has already hidden the
        // weekday panel. An edited repeating task then fires the listener once, which shows its
        // saved days.
        mSwitchRepeat.setChecked(false);
        if(timerTaskLocal != null){
            mSwitchRepeat.setChecked(timerTaskLocal.isRepeat());
        }
    }

    @Override
    protected int getTitleResId() {
        return isTimerAdd ? R.string.add_plan_task : R.string.edit_plan_task;
    }

    @Override
    protected TimerTaskLocal getNeedSetTimer() {
        // A timer cannot be built without a device id and a live login; the user is told and null
        // is returned.
        if(TextUtils.isEmpty(deviceLID) || !ManagerFactory.getConnectionManager().isLogin()){
            ToastUtil.shortToast(getContext(), R.string.failed_timer_logout);
            return null;
        }

        final String mOnTime = mTVTimerOn.getText().toString();
        final String mOffTime = mTVTimerOff.getText().toString();
        // A field counts as set only when it is non-empty and differs from DEF_UNSET_TIME.
        boolean isOnTimeSet = !TextUtils.isEmpty(mOnTime) && !DEF_UNSET_TIME.equals(mOnTime);
        boolean isOffTimeSet = !TextUtils.isEmpty(mOffTime)  && !DEF_UNSET_TIME.equals(mOffTime);

        if(!isOnTimeSet && !isOffTimeSet){
            ToastUtil.shortToast(getContext(), R.string.unset_timer_time);
            return null;
        }
        else{
            // -1 marks a time that was not set. If both times are still -1 after parsing, the same
            // "unset" toast is shown.
            long onTimeSecond = -1;
            long offTimeSecond = -1;
            if(isOnTimeSet){
                onTimeSecond = parseTimeSecondFromTimeStr(mOnTime);
            }
            if(isOffTimeSet){
                offTimeSecond = parseTimeSecondFromTimeStr(mOffTime);
            }

            if(onTimeSecond == -1 && offTimeSecond == -1){
                ToastUtil.shortToast(getContext(), R.string.unset_timer_time);
                return null;
            }else{
                // When adding, a new task of the plan type is created. When editing, the existing
                // task is updated in place.
                if(timerTaskLocal == null)
                    timerTaskLocal = new TimerTaskLocal(TimerUtil.TYPE_TIMER_PLAN);
                timerTaskLocal.onTimeSecond = onTimeSecond;
                timerTaskLocal.offTimeSecond = offTimeSecond;

                // Without repeat, or with no chosen days, the weekday field gets the no-repeat
                // marker. Otherwise the day numbers are joined in list order, so taps on Monday,
                // Wednesday and Friday give "135". The order is the order of tapping, so Friday
                // then Monday gives "51".
                String repeatDay = TimerTaskLocal.WEEKDAY_PLAN_UNREPEAT;
                if(mSwitchRepeat.isChecked() && repeatWeekday != null && repeatWeekday.size() > 0){
                    repeatDay = "";
                    for(int day : repeatWeekday){
                        repeatDay += day;
                    }
                }
                timerTaskLocal.weekday = repeatDay;

                return timerTaskLocal;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){
            case R.id.rl_timer_on: {
                String onTime = mTVTimerOn.getText().toString();
                // An unset field opens the picker at the current time. The string is not
                // zero-padded, so 9:05 becomes "9:5".
                if(!TextUtils.isEmpty(onTime) && onTime.equals(DEF_UNSET_TIME)){
                    Calendar calendar = Calendar.getInstance();
                    onTime = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
                }
                showOnTimePickerPop(R.string.title_set_plan_on, TYPE_TIMER_PLAN, onTime, new TimePickPopupWindow.OnTimePickerOkClickListener() {
                    @Override
                    public void onTimeSelected(String time) {
                        if(time != null){
                            mTVTimerOn.setText(time);
                            // In add mode, any confirmed time enables the save button.
                            if(isTimerAdd)
                                lightSaveBtn();
                        }
                    }
                });
                break;
            }

            case R.id.rl_timer_off: {
                String offTime = mTVTimerOff.getText().toString();
                if(!TextUtils.isEmpty(offTime) && offTime.equals(DEF_UNSET_TIME)){
                    Calendar calendar = Calendar.getInstance();
                    offTime = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
                }
                showOffTimePickerPop(R.string.title_set_plan_off, TYPE_TIMER_PLAN, offTime, new TimePickPopupWindow.OnTimePickerOkClickListener() {
                    @Override
                    public void onTimeSelected(String time) {
                        if(time != null){
                            mTVTimerOff.setText(time);
                            if(isTimerAdd)
                                lightSaveBtn();
                        }
                    }
                });
                break;
            }

            // All seven rows share one toggle handler keyed by view id.
            case R.id.rl_monday:
            case R.id.rl_tuesday:
            case R.id.rl_wednesday:
            case R.id.rl_thursday:
            case R.id.rl_friday:
            case R.id.rl_saturday:
            case R.id.rl_sunday:
                onWeekdayClick(v.getId());
                break;
        }
    }

    /**
     * Each case toggles one day: a day already in repeatWeekday is removed and its tick hidden,
     * and any other day is added and its tick shown. The numbers 1 to 7 match the order of
     * repeatTickViewList.
     */
    private void onWeekdayClick(int viewId){
        int MONDAY = 1;
        int TUESDAY = 2;
        int WEDNESDAY = 3;
        int THURSDAY = 4;
        int FRIDAY = 5;
        int SATURDAY = 6;
        int SUNDAY = 7;

        switch (viewId){
            case R.id.rl_monday:
                if(repeatWeekday.contains(MONDAY)){
                    removeRepeatDayFromList(MONDAY);
                    mIVTickMonday.setVisibility(View.INVISIBLE);
                }
                else{
                    addRepeatDay(MONDAY);
                    mIVTickMonday.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.rl_tuesday:
                if(repeatWeekday.contains(TUESDAY)){
                    removeRepeatDayFromList(TUESDAY);
                    mIVTickTuesday.setVisibility(View.INVISIBLE);
                }else{
                    addRepeatDay(TUESDAY);
                    mIVTickTuesday.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.rl_wednesday:
                if(repeatWeekday.contains(WEDNESDAY)){
                    removeRepeatDayFromList(WEDNESDAY);
                    mIVTickWednesday.setVisibility(View.INVISIBLE);
                }else{
                    addRepeatDay(WEDNESDAY);
                    mIVTickWednesday.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.rl_thursday:
                if(repeatWeekday.contains(THURSDAY)){
                    removeRepeatDayFromList(THURSDAY);
                    mIVTickThursday.setVisibility(View.INVISIBLE);
                }else{
                    addRepeatDay(THURSDAY);
                    mIVTickThursday.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.rl_friday:
                if(repeatWeekday.contains(FRIDAY)){
                    removeRepeatDayFromList(FRIDAY);
                    mIVTickFriday.setVisibility(View.INVISIBLE);
                }else{
                    addRepeatDay(FRIDAY);
                    mIVTickFriday.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.rl_saturday:
                if(repeatWeekday.contains(SATURDAY)){
                    removeRepeatDayFromList(SATURDAY);
                    mIVTickSaturday.setVisibility(View.INVISIBLE);
                }else{
                    addRepeatDay(SATURDAY);
                    mIVTickSaturday.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.rl_sunday:
                if(repeatWeekday.contains(SUNDAY)){
                    removeRepeatDayFromList(SUNDAY);
                    mIVTickSunday.setVisibility(View.INVISIBLE);
                }else{
                    addRepeatDay(SUNDAY);
                    mIVTickSunday.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        findViewById(R.id.rl_monday).setOnClickListener(this);
        findViewById(R.id.rl_tuesday).setOnClickListener(this);
        findViewById(R.id.rl_wednesday).setOnClickListener(this);
        findViewById(R.id.rl_thursday).setOnClickListener(this);
        findViewById(R.id.rl_friday).setOnClickListener(this);
        findViewById(R.id.rl_saturday).setOnClickListener(this);
        findViewById(R.id.rl_sunday).setOnClickListener(this);
        mSwitchRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Turning the switch on with no days chosen seeds today's day, converted from
                    // the Calendar weekday by TimerUtil. Days that are already chosen are kept as
                    // they are.
                    int todaySelect = TimerUtil.daySysToLocal(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                    if(repeatWeekday == null){
                        repeatWeekday = new ArrayList<Integer>();
                        repeatWeekday.add(todaySelect);
                    }
                    else if(repeatWeekday.size() == 0)
                        repeatWeekday.add(todaySelect);
                    if(repeatTickViewList != null){
                        for(Integer weekdayChosen : repeatWeekday){
                            // Shows a tick for every chosen day, using index d - 1.
                            if(repeatTickViewList.get(weekdayChosen - 1) != null)
                                repeatTickViewList.get(weekdayChosen - 1).setVisibility(View.VISIBLE);
                        }
                    }
                    // The introduction and the weekday panel take turns on screen.
                    mRLIntroduction.setVisibility(View.INVISIBLE);
                    mLLWeekday.setVisibility(View.VISIBLE);
                }
                else {
                    // Turning repeat off keeps repeatWeekday, so switching it back on shows the
                    // same days. getNeedSetTimer ignores those days while the switch is off.
                    mRLIntroduction.setVisibility(View.VISIBLE);
                    mLLWeekday.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Looks up the weekday views. The panel starts hidden, and the ticks are collected in weekday
     * order for index lookups.
     */
    private void findView() {
        mLLWeekday = (LinearLayout) findViewById(R.id.ll_weekday);
        mLLWeekday.setVisibility(View.GONE);

        mIVTickMonday = (ImageView) findViewById(R.id.iv_tick_monday);
        mIVTickTuesday = (ImageView) findViewById(R.id.iv_tick_tuesday);
        mIVTickWednesday = (ImageView) findViewById(R.id.iv_tick_wednesday);
        mIVTickThursday = (ImageView) findViewById(R.id.iv_tick_thursday);
        mIVTickFriday = (ImageView) findViewById(R.id.iv_tick_friday);
        mIVTickSaturday = (ImageView) findViewById(R.id.iv_tick_saturday);
        mIVTickSunday = (ImageView) findViewById(R.id.iv_tick_sunday);

        repeatTickViewList = new ArrayList<ImageView>();
        repeatTickViewList.add(mIVTickMonday);
        repeatTickViewList.add(mIVTickTuesday);
        repeatTickViewList.add(mIVTickWednesday);
        repeatTickViewList.add(mIVTickThursday);
        repeatTickViewList.add(mIVTickFriday);
        repeatTickViewList.add(mIVTickSaturday);
        repeatTickViewList.add(mIVTickSunday);
    }

    /**
     * Creates the list on first use and never stores a day twice. Turning the switch on runs its
     * listener, which shows the weekday panel.
     */
    private void addRepeatDay(int day){
        if(repeatWeekday == null)
            repeatWeekday = new ArrayList<Integer>();

        if(!repeatWeekday.contains(day))
            repeatWeekday.add(day);
        if(!mSwitchRepeat.isChecked())
            mSwitchRepeat.setChecked(true);
    }

    private void removeRepeatDayFromList(int day){
        if(repeatWeekday == null || repeatWeekday.size() == 0)
            mSwitchRepeat.setChecked(false);
        if(repeatWeekday.contains(day))
            repeatWeekday.remove((Integer)day);
        // Removing the last chosen day turns repeat off, which hides the weekday panel.
        if(repeatWeekday.size() == 0)
            mSwitchRepeat.setChecked(false);
    }
}
