/*
 * Screen for adding or editing a delay timer, which switches the outlet on or off once after a
 * chosen delay. It builds on TimerBaseFragment, which supplies the two time labels, the pickers,
 * the save button states and the shared timerTaskLocal. The click handler keeps on and off
 * mutually exclusive. getNeedSetTimer reads the labels back and returns the task to save, or null
 * after showing a toast.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.model.TimerTaskLocal;
import cn.lorlemex.powerstrip.ui.widget.TimePickPopupWindow;
import cn.lorlemex.utils.StatisticsUtil;
import cn.lorlemex.utils.TimerUtil;
import cn.lorlemex.utils.ToastUtil;

import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class DelayTimerSettingFragment extends TimerBaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_delay_timer;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isTimerAdd is read after super.onCreate, which sets it.
        StatisticsUtil.onEvent(getContext(), isTimerAdd ? "pv_delay_timer_add" : "pv_delay_timer_edit");
    }

    @Override
    protected int getTitleResId(){
        return isTimerAdd ? R.string.add_delay_task : R.string.edit_delay_task ;
    }

    @Override
    protected TimerTaskLocal getNeedSetTimer(){
        TimerTaskLocal timerTask = null;
        // A timer is built only when a device ID is set and the SDK connection reports a login;
        // otherwise it returns null.
        if(TextUtils.isEmpty(deviceLID) || !ManagerFactory.getConnectionManager().isLogin()){
            ToastUtil.shortToast(getContext(), R.string.failed_timer_logout);
            return timerTask;
        }

        boolean isOnTimeSet = false;
        boolean isOffTimeSet = false;
        // A value of -1 marks the side that is not set, which is how the saved task tells an
        // on-delay from an off-delay.
        long onTimeSecond = -1;
        long offTimeSecond = -1;

        String mOnTime = mTVTimerOn.getText().toString();
        String mOffTime = mTVTimerOff.getText().toString();
        if(!TextUtils.isEmpty(mOnTime) && !DEF_UNSET_TIME.equals(mOnTime)){
            isOnTimeSet = true;
        }
        if(!TextUtils.isEmpty(mOffTime) && !DEF_UNSET_TIME.equals(mOffTime)){
            isOffTimeSet = true;
        }
        // Both sides filled is rejected: both labels go back to the unset text and null is
        // returned, so the user must pick again.
        if(isOnTimeSet && isOffTimeSet){
            ToastUtil.shortToast(getContext(), R.string.multi_delay_time);
            mTVTimerOn.setText(DEF_UNSET_TIME);
            mTVTimerOff.setText(DEF_UNSET_TIME);
            return timerTask;
        }else if(isOnTimeSet || isOffTimeSet) {

            if(isOnTimeSet){
                onTimeSecond = parseTimeSecondFromTimeStr(mOnTime);
            }
            if(isOffTimeSet){
                offTimeSecond = parseTimeSecondFromTimeStr(mOffTime);
            }
            // Only one side is parsed and the other stays -1, so this fails when the chosen delay
            // parses to zero or less. For example, an on-delay of 300 seconds with off at -1
            // passes.
            if(onTimeSecond <= 0 && offTimeSecond <= 0){
                ToastUtil.shortToast(getContext(), R.string.unset_timer_time);
                return timerTask;
            }

            // A new task is created when adding; when editing, the existing task is reused and
            // only its timestamp is refreshed, in whole seconds.
            if (timerTaskLocal == null) {
                timerTaskLocal = new TimerTaskLocal(TimerUtil.TYPE_TIMER_DELAY);
            } else {
                timerTaskLocal.timeStampSeconds = System.currentTimeMillis() / TimerUtil.MILLIS_PER_SECOND;
            }
            // The returned task is the same object as timerTaskLocal, so the new on and off values
            // also change the fragment's stored task.
            timerTask = timerTaskLocal;
            timerTask.onTimeSecond = onTimeSecond;
            timerTask.offTimeSecond = offTimeSecond;
        }else{
            ToastUtil.shortToast(getContext(), R.string.unset_timer_time);
        }

        return timerTask;
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; this switch only adds the two time pickers.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_timer_on:
                showOnTimePickerPop(R.string.title_set_delay_on, TYPE_TIMER_DELAY, mTVTimerOn.getText().toString(),new TimePickPopupWindow.OnTimePickerOkClickListener(){

                    @Override
                    public void onTimeSelected(String time) {
                        // A null time leaves this label unchanged, but the line after this block
                        // still resets the opposite side to unset.
                        if(time != null){
                            mTVTimerOn.setText(time);
                            //若当前是清除操作，则直接将保存按钮置灰
                            if("0:0".equals(time)){
                                darkSaveBtn();
                            }else{
                                lightSaveBtn();
                            }
                        }
                        //关和开互斥,设置开时把关设置为空
                        mTVTimerOff.setText(DEF_UNSET_TIME);
                    }
                });
                break;
            case R.id.rl_timer_off:
                showOffTimePickerPop(R.string.title_set_delay_off, TYPE_TIMER_DELAY, mTVTimerOff.getText().toString(),new TimePickPopupWindow.OnTimePickerOkClickListener(){

                    @Override
                    public void onTimeSelected(String time) {
                        // Mirrors the on-time picker: a picked time updates the off label and sets
                        // the save button state, and the on side is then always cleared.
                        if(time != null){
                            mTVTimerOff.setText(time);
                            //若当前是清除操作，则直接将保存按钮置灰
                            if("0:0".equals(time)){
                                darkSaveBtn();
                            }else{
                                lightSaveBtn();
                            }
                        }
                        //关和开互斥，设置关时把开设置为空
                        mTVTimerOn.setText(DEF_UNSET_TIME);
                    }
                });
                break;
        }
    }
}
