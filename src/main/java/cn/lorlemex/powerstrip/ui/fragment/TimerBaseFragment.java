/*
 * A base screen for adding, editing or deleting one device timer, with subclasses supplying the
 * title and the timer to save. onCreate reads the setting type, device id and, for any type other
 * than add, the timer from the arguments. onViewCreated then fills the on and off labels or, with
 * no timer, shows an introduction pager. Save and delete both change the local timer list through
 * TimerUtil first, then setTimerToServer sends the device's whole local list on a worker thread,
 * and the handler posts the outcome back. The two time pickers are lazily built popups, and
 * opening either one closes the other.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.TimerListChangeEvent;
import cn.lorlemex.powerstrip.model.TimerTask;
import cn.lorlemex.powerstrip.model.TimerTaskLocal;
import cn.lorlemex.powerstrip.ui.BaseFragment;
import cn.lorlemex.powerstrip.ui.adapter.IntroductionVPAdapter;
import cn.lorlemex.powerstrip.ui.widget.CircleIndicator;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.powerstrip.ui.widget.TimePickPopupWindow;
import cn.lorlemex.seaingapi.AlnetroApi;
import cn.lorlemex.utils.LinkusExceptionUtil;
import cn.lorlemex.utils.LogUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.TimerUtil;
import cn.lorlemex.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.SetParameterValues;
import net.alnetro.linkus.sdk.cwmprpc.SetParameterValuesResponse;
import net.alnetro.linkus.sdk.manager.DeviceManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.packet.IQ;

/**
 * 定时基类
 */
public abstract class TimerBaseFragment extends BaseFragment implements View.OnClickListener {
    public final static String KEY_TIMER_TYPE = "TimerSettingType";
    public final static String KEY_TIMER_TASK = "TimerEditTask";    // 待编辑的timer对象
    public final static String KEY_DEVICE_LID = "deviceLID";
    /**
     * Only this value makes isTimerAdd true in onCreate; edit, delay, plan and any other number
     * are all handled as editing and read a timer from the arguments.
     */
    public final static int TYPE_TIMER_ADD = 0;  // 添加计划定时
    public final static int TYPE_TIMER_EDIT = 5; // 编辑计划定时
    public final static int TYPE_TIMER_DELAY = 80;   // 添加延时定时  80
    public final static int TYPE_TIMER_PLAN = 256; // 计划定时

    protected int settingType; // 定时任务类型
    protected TimerTaskLocal timerTaskLocal; // 需要编辑的定时项
    protected String deviceLID;
    protected CommonTitleBar mTitleBar;
    protected View mTitleBarRightBtn;
    protected TextView mTVTimerOn;
    protected TextView mTVTimerOff;
    protected SwitchCompat mSwitchRepeat;     // 重复开关
    protected ImageView mIVDelTimer;    // 删除按钮
    protected View mRLIntroduction;

    /**
     * Stays true when the fragment has no arguments, because onCreate only changes it inside the
     * arguments check.
     */
    protected boolean isTimerAdd = true; // 是否是新增定时
    private final int[] introductionResArr = {R.mipmap.introduction_1, R.mipmap.introduction_2,
            R.mipmap.introduction_3, R.mipmap.introduction_4, R.mipmap.introduction_5, R.mipmap.introduction_6
    };
    private PagerAdapter introductionAdapter;
    protected View mContainer; // 内容区域

    protected String DEF_UNSET_TIME; // 默认未设置的文字

    private TimePickPopupWindow mOnTimePickPop; // 开启时间设置
    private TimePickPopupWindow mOffTimePickPop; // 关闭时间设置

    /**
     * Called when Save is tapped; returning null makes Save just dismiss the progress dialog
     * without storing or sending anything.
     */
    protected abstract TimerTaskLocal getNeedSetTimer();

    protected abstract int getTitleResId();

    private Handler handler;
    private Runnable setTimerRunnable;
    /**
     * Set just before the worker thread starts and cleared only inside the posted result
     * runnables, so a Save or delete made while a send is pending sends nothing.
     */
    private boolean isTimerRunnableRunning = false;
    /**
     * Written on each send and read later by the reused runnable to pick add or delete toast
     * texts.
     */
    private boolean isTimerRunnableAdd; // 本次发送是添加(更新)还是删除

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created during onCreate, so posted runnables run on the thread that created the
        // fragment, where views and toasts can be touched.
        handler = new Handler();
        DEF_UNSET_TIME = ResUtil.getString(R.string.timer_unset);
        // 获取创建fragment时从Bundle获取参数
        if (getArguments() != null) {
            settingType = getArguments().getInt(KEY_TIMER_TYPE);
            isTimerAdd = TYPE_TIMER_ADD == settingType;
            // Falls back to "-1" when the caller gave no device id.
            deviceLID = getArguments().getString(KEY_DEVICE_LID, "-1");
            if (!isTimerAdd) {
                // Only non-add types carry a timer to edit; for add it stays null and the view
                // shows the introduction instead.
                timerTaskLocal = (TimerTaskLocal) getArguments().getSerializable(KEY_TIMER_TASK);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContainer = findViewById(R.id.container);

        mTitleBar = (CommonTitleBar) findViewById(R.id.tb_add_timer);
        mTitleBarRightBtn = mTitleBar.getRightButton();
        mTVTimerOn = (TextView) findViewById(R.id.tv_set_state_on);
        mTVTimerOff = (TextView) findViewById(R.id.tv_set_state_off);
        mSwitchRepeat = (SwitchCompat) findViewById(R.id.switch_timer_repeat);
        mIVDelTimer = (ImageView) findViewById(R.id.iv_del_timer);
        mRLIntroduction = findViewById(R.id.rl_introduction);
        ViewPager mVPIntroduction = (ViewPager) findViewById(R.id.vp_introduction);
        CircleIndicator mIndicatorIntroduction = (CircleIndicator) findViewById(R.id.indicator_introduction);

        // 设置标题, 右侧文字
        mTitleBar.setTitleTxt(ResUtil.getString(getTitleResId()));
        mTitleBar.setRightTxtBtn(ResUtil.getString(R.string.save));
        mTVTimerOn.setText(R.string.timer_unset);
        mTVTimerOff.setText(R.string.timer_unset);
        // The alpha only changes how Save looks; the right button listener set in setListeners
        // handles taps at any alpha, and subclasses switch it with darkSaveBtn and lightSaveBtn.
        if (mTitleBarRightBtn != null) {
            if (isTimerAdd) {
                mTitleBarRightBtn.setAlpha(0.5f);
            } else {
                mTitleBarRightBtn.setAlpha(1.0f);
            }
        }

        // 设置引导图或定时设置项
        if (timerTaskLocal != null) {
            // A delay timer fills one label only, the on time when on is enabled, otherwise the
            // off time; a plan timer may fill both.
            if (timerTaskLocal.isDelayTimer()) {
                if (timerTaskLocal.isOnTimerEnable()) {
                    mTVTimerOn.setText(timerTaskLocal.getOnTime());
                } else if (timerTaskLocal.isOffTimerEnable()) {
                    mTVTimerOff.setText(timerTaskLocal.getOffTime());
                }
            } else {
                if (timerTaskLocal.isOnTimerEnable()) {
                    mTVTimerOn.setText(timerTaskLocal.getOnTime());
                }
                if (timerTaskLocal.isOffTimerEnable()) {
                    mTVTimerOff.setText(timerTaskLocal.getOffTime());
                }
            }
            // With a timer to edit, the delete icon is shown and the introduction hidden; the else
            // branch does the reverse.
            mIVDelTimer.setVisibility(View.VISIBLE);
            mRLIntroduction.setVisibility(View.GONE);
        } else {
            // The adapter is made only once while this fragment instance lives; a rebuilt view
            // gets it on its new pager and indicator.
            if (introductionAdapter == null) {
                introductionAdapter = new IntroductionVPAdapter(getContext(), introductionResArr);
            }
            mVPIntroduction.setAdapter(introductionAdapter);
            mIndicatorIntroduction.setViewPager(mVPIntroduction);
            mRLIntroduction.setVisibility(View.VISIBLE);
            mIVDelTimer.setVisibility(View.GONE);
        }
        // Must run after the views above are found, since setListeners uses mIVDelTimer and
        // mTitleBar.
        setListeners();
    }

    /**
     * 内容区域设置监听器
     */
    protected void setListeners() {
        findViewById(R.id.rl_timer_on).setOnClickListener(this);
        findViewById(R.id.rl_timer_off).setOnClickListener(this);
        mIVDelTimer.setOnClickListener(this);
        // 设置标题左右按钮事件
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });
        mTitleBar.setRightBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is dismissed on every path: null timer, failed local save,
                // or in the result runnables that setTimerToServer posts.
                showUnCancelableProgress();
                TimerTaskLocal needSetTimer = getNeedSetTimer();
                if (needSetTimer != null) {
                    boolean savedLocally;
                    // 添加或更新到本地列表
                    if (isTimerAdd) {
                        // The local list is changed before the device is contacted; the send reads
                        // this list back, so the device gets the list with this change already in
                        // it.
                        savedLocally = TimerUtil.addTimer(deviceLID, needSetTimer);
                    } else {
                        savedLocally = TimerUtil.replaceTimer(deviceLID, needSetTimer);
                    }
                    // 设置成功后发指令给设备
                    if (savedLocally) {
                        setTimerToServer(needSetTimer, true);
                    } else {
                        dismissProgress();
                    }
                } else {
                    dismissProgress();
                }
            }
        });
    }

    /**
     * 设置定时到服务器
     */
    private void setTimerToServer(final TimerTaskLocal needSetTimer, final boolean isAddTimer) {
        // A null timer sends nothing.
        if (needSetTimer == null) {
            return;
        }
        // A second request while one is in flight is dropped; the add or delete flag is not
        // updated either.
        if (isTimerRunnableRunning) {
            return;
        }
        isTimerRunnableAdd = isAddTimer;
        if (setTimerRunnable == null) {
            // The runnable is built once and reused on later sends; it reads the add or delete
            // flag of the current call from isTimerRunnableAdd.
            setTimerRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Builds a SET request from the logged-in account's LID to the target
                        // device.
                        CwmprpcIQ cwmprpcIQ = DeviceManager.createCwmprpcIQ(ManagerFactory.getRosterManager().getLID(), deviceLID, IQ.Type.SET);
                        SetParameterValues spv = new SetParameterValues();
                        // 定时列表参数
                        spv.putParamter("Device.DeviceInfo.Timer", TimerTask.genTimerJsonStr(TimerUtil.getTimerTaskListByLID(deviceLID)));
                        cwmprpcIQ.setParameterValues = spv;
                        // Blocks this worker thread until the device answers or the call throws.
                        CwmprpcIQ response = ManagerFactory.getDeviceManager().sendCwmprpcIQForResponse(cwmprpcIQ, null);
                        SetParameterValuesResponse setParameterValuesResponse = null;
                        if (response != null) {
                            setParameterValuesResponse = response.setParameterValuesResponse;
                        }
                        // Only a response whose status string is exactly "Success" closes the
                        // page; a null response or any other status says the send failed and
                        // leaves the page open for another try.
                        if (setParameterValuesResponse != null && AlnetroApi.FLAG_SUCCESS_RESPONSE.equals(setParameterValuesResponse.statusString)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isTimerRunnableRunning = false;
                                    dismissProgress();
                                    ToastUtil.shortToast(getContext(), isTimerRunnableAdd ? R.string.succeed_timer_add : R.string.succeed_timer_del);
                                    finish();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isTimerRunnableRunning = false;
                                    dismissProgress();
                                    ToastUtil.shortToast(getContext(), isTimerRunnableAdd ? R.string.failed_timer_add : R.string.failed_timer_del);
                                }
                            });
                        }
                        // Posted from the worker thread after either outcome, so subscribers
                        // reload the timer list for this device whether or not the device accepted
                        // it.
                        EventBus.getDefault().post(new TimerListChangeEvent(deviceLID));
                    } catch (final LinkusException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isTimerRunnableRunning = false;
                                if (isTimerRunnableAdd) {
                                    ToastUtil.shortToast(getContext(), LinkusExceptionUtil.getErrMsg(e.getCode()) + ResUtil.getString(R.string.failed_timer_add));
                                } else {
                                    ToastUtil.shortToast(getContext(), LinkusExceptionUtil.getErrMsg(e.getCode()) + ResUtil.getString(R.string.failed_timer_del));
                                }
                                EventBus.getDefault().post(new TimerListChangeEvent(deviceLID));
                                dismissProgress();
                            }
                        });
                        e.printStackTrace();
                    }
                }
            };
        }
        // The request blocks until the device answers, so it runs on a thread of its own; the
        // handler, created in onCreate on the main thread, brings the results back to the screen.
        isTimerRunnableRunning = true;
        new Thread(setTimerRunnable).start();
    }

    @Override
    public void onClick(View v) {
        // The two time rows also send clicks here but match no case in this switch; only the
        // delete icon is handled.
        switch (v.getId()) {
            case R.id.iv_del_timer:
                // Deleting needs a device id and a logged-in connection; the timer is removed from
                // the local list first, then the list is sent with the add flag false. If any
                // check or the local delete fails, only the failure toast is shown.
                if (deviceLID != null && ManagerFactory.getConnectionManager().isLogin()) {
                    if (timerTaskLocal != null && TimerUtil.delTimer(deviceLID, timerTaskLocal)) {
                        setTimerToServer(timerTaskLocal, false);
                        break;
                    }
                }
                ToastUtil.shortToast(getContext(), R.string.failed_timer_del);
                break;
        }
    }

    /**
     * 显示开启时间选择
     */
    protected void showOnTimePickerPop(int titleResId, int timerType, String startTimeStr, TimePickPopupWindow.OnTimePickerOkClickListener listener) {
        // The popup is built once, so only the first call's title, timer type and listener take
        // effect; later calls just apply startTimeStr and show it again.
        if (mOnTimePickPop == null) {
            mOnTimePickPop = new TimePickPopupWindow(getContext(), titleResId, timerType);
            mOnTimePickPop.setOnOkBtnClickListener(listener);
        }
        // Keeps only one picker on screen at a time.
        if (mOffTimePickPop != null && mOffTimePickPop.isShowing()) {
            // 如果关闭时间选择框是打开的,则先关闭
            mOffTimePickPop.dismiss();
        }
        mOnTimePickPop.setStartTime(startTimeStr);
        mOnTimePickPop.showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 显示关闭时间选择
     */
    protected void showOffTimePickerPop(int titleResId, int timerType, String startTimeStr, TimePickPopupWindow.OnTimePickerOkClickListener listener) {
        // Same lazy build as the on picker: title, type and listener come from the first call
        // only.
        if (mOffTimePickPop == null) {
            mOffTimePickPop = new TimePickPopupWindow(getContext(), titleResId, timerType);
            mOffTimePickPop.setOnOkBtnClickListener(listener);
        }
        if (mOnTimePickPop != null && mOnTimePickPop.isShowing()) {
            // 如果开启时间选择框是打开的,则先关闭
            mOnTimePickPop.dismiss();
        }
        mOffTimePickPop.setStartTime(startTimeStr);
        mOffTimePickPop.showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 时间格式转换到秒
     *
     * @param timeStr 时间字符串,格式为 "hh:mm"
     * @return 返回时间字符串表示的时间, 单位为秒
     */
    protected long parseTimeSecondFromTimeStr(String timeStr) {
        // Empty or null input returns -1 at once.
        if (TextUtils.isEmpty(timeStr)) {
            return -1;
        }
        // -1 also covers a string that does not split into exactly two parts or has a non-numeric
        // part, since the catch keeps this value.
        long second = -1;
        try {
            String[] pickTimeArr = timeStr.split(TimerUtil.SPLIT_BETWEEN_HOUR_MINUTE);
            if (pickTimeArr.length == 2) {
                // For a string split into "08" and "30", the result is 8 times SECOND_PER_HOUR
                // plus 30 times SECOND_PER_MINUTE.
                second = Integer.parseInt(pickTimeArr[0]) * TimerUtil.SECOND_PER_HOUR + Integer.parseInt(pickTimeArr[1]) * TimerUtil.SECOND_PER_MINUTE;
            }
        } catch (NumberFormatException e) {
            LogUtil.e("TimerBaseFragment#parseTimeSecondFromTimeStr: " + e.toString());
        }
        return second;
    }

    /**
     * 设置保存按钮为半透明状态
     */
    protected void darkSaveBtn() {
        // The title bar may have no right button, so both alpha helpers check for null first.
        if (mTitleBarRightBtn != null) {
            mTitleBarRightBtn.setAlpha(0.5f);
        }
    }

    /**
     * 设置保存按钮为不透明状态
     */
    protected void lightSaveBtn() {
        if (mTitleBarRightBtn != null) {
            mTitleBarRightBtn.setAlpha(1f);
        }
    }
}
