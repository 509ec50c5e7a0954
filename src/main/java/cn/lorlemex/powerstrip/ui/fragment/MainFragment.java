/*
 * Drives the main screen for one smart-plug device. It picks which device to show, displays its
 * online, switch and night-mode state, lists its timers, and lets the user toggle the socket or
 * open the timer and device screens. Blocking SDK and cache calls run on a private HandlerThread.
 * Each view update comes back through WeakFragmentHandler as a message delayed by 500 ms, and any
 * pending message of the same kind is dropped first. Loading is a chain:
 * initDeviceDataAndHandlerView resolves mDevice and posts MSG_INIT_TOP_HALF_VIEW, and handling
 * that message starts the timer, switch and night-mode requests. EventBus events and an SDK inform
 * listener (added in onResume, removed in onPause) feed device changes into the same message path,
 * while isIniting flags keep each background request from being queued twice.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.NetCode;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.DeviceClickEvent;
import cn.lorlemex.powerstrip.event.LoginSucceedEvent;
import cn.lorlemex.powerstrip.event.OpenLeftEvent;
import cn.lorlemex.powerstrip.event.PresenceChangeEvent;
import cn.lorlemex.powerstrip.event.RosterItemAddedEvent;
import cn.lorlemex.powerstrip.event.RosterItemRemovedEvent;
import cn.lorlemex.powerstrip.event.RosterItemUpdatedEvent;
import cn.lorlemex.powerstrip.event.TimerListChangeEvent;
import cn.lorlemex.powerstrip.helper.LocalNotificationHelper;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.model.BaseData;
import cn.lorlemex.powerstrip.model.PopupAd;
import cn.lorlemex.powerstrip.model.TimerTaskLocal;
import cn.lorlemex.powerstrip.ui.BaseOnlineFragment;
import cn.lorlemex.powerstrip.ui.adapter.BaseRecyclerAdapter;
import cn.lorlemex.powerstrip.ui.adapter.IntroductionVPAdapter;
import cn.lorlemex.powerstrip.ui.adapter.TimerListAdapter;
import cn.lorlemex.powerstrip.ui.widget.CircleIndicator;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.powerstrip.ui.widget.LimitClickOnClickListener;
import cn.lorlemex.seaingapi.NetApi;
import cn.lorlemex.seaingapi.ResponseListener;
import cn.lorlemex.seaingapi.AlnetroApi;
import cn.lorlemex.superrecyclerview.LinearLayoutManager;
import cn.lorlemex.superrecyclerview.SuperRecyclerView;
import cn.lorlemex.utils.LinkusExceptionUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.StatisticsUtil;
import cn.lorlemex.utils.TimerUtil;
import cn.lorlemex.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValues;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValuesResponse;
import net.alnetro.linkus.sdk.cwmprpc.SetParameterValues;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.manager.DeviceManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.manager.PresenceManager;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

/**
 * 应用主Fragment
 */
public class MainFragment extends BaseOnlineFragment implements View.OnClickListener {

    /**
     * Name of the preference file that onStart reads and clears the guide-overlay flags in.
     */
    public static String SP_NAME = "config";
    /**
     * Key in the per-user preferences holding the LID of the last shown device, so a later
     * non-forced load can fill the title before the device list is available.
     */
    public static final String KEY_LAST_DEVICE_LID = "lastDeviceLID";
    public static final String KEY_LAST_DEVICE_NAME = "lastDeviceName";
    /**
     * Sentinel stored under KEY_LAST_DEVICE_LID when no device is remembered; the loading runnable
     * compares against it with equals to skip the remembered-device step.
     */
    public static final String VALUE_DEVICE_ID_NULL = "-1";
    /**
     * Argument key under which a caller may pass a serialized RosterItem; onCreate reads it into
     * mDevice.
     */
    public static final String KEY_DEVICE = "deviceKey";

    // 弹窗广告下次时间
    public static final String PopupAdDialogNextTime = "popupAdDialogNextTime";

    /**
     * Message codes for WeakFragmentHandler; only their distinctness matters, because each send
     * method removes pending messages of its own code before posting a new one.
     */
    private static final int MSG_INIT_TITLE = 5;
    private static final int MSG_INIT_TOP_HALF_VIEW = 16;
    private static final int MSG_INIT_TASK_LIST = 21;
    private static final int MSG_UPDATE_VIEW_CONNECTION_CHANGE = 32;
    private static final int MSG_UPDATE_VIEW_SWITCH_CHANGE = 37;
    private static final int MSG_UPDATE_VIEW_NIGHT_MODE = 48;
    private static final int MSG_GET_TASK_LIST = 53;

    /**
     * Handler on the background looper; the device, switch, night-mode and timer runnables are all
     * posted here, so they run one at a time in posting order and a slow SDK call delays the ones
     * queued behind it.
     */
    private Handler threadHandler;
    private HandlerThread handlerThread;

    private CommonTitleBar titleBar; // 标题栏
    private RosterItem mDevice; // 设备数据
    private View mTopHalfDeviceBoard; // 有设备时的头部布局
    private View mTopHalfBtnAdd; // 没有设备时头部添加设备布局
    private SuperRecyclerView mRCVTaskList; // 任务列表
    private RelativeLayout mRLIntroduction; // 介绍手册区域
    private TextView mTVDeviceStatus; // 设备连接状态显示
    private ImageView mIVSocketUncontrollable; // 不能调电图标
    private ImageView mIVSocketControllable; // 可控制图标
    private ImageView mIVNightMode; // 夜间模式
    private ImageView mIVWifiState; // wifi图标
    private ImageView mIVSocketUsb; // usb背景图
    private ImageView mIVSwitchBg; // 开关按钮背景闪烁图
    private ImageView mIVSwitch; // 开关按钮
    private View mViewTimeLine; // 时间轴
    private ImageView mIVAddDelayTask; // 增加时计时图标
    private ImageView mIVAddPlanTask; // 增加事件图标
    private ViewPager mVPIntroduction; // 介绍手册图片ViewPager
    private CircleIndicator mIndicatorIntroduction; // 介绍手册指示器

   private View mRlLeadAddDevice;

    private View mRlLeadSocket;

    // handler
    private Handler handler = new WeakFragmentHandler(this);

    private TimerListAdapter timerListAdapter = null;
    private PagerAdapter introductionAdapter = null;
    /**
     * Last timer list received; MSG_INIT_TOP_HALF_VIEW only requests timers when this is null or
     * empty, and each MSG_INIT_TASK_LIST overwrites it.
     */
    private List<TimerTaskLocal> timerTaskList;

    // 用于设备开关闪烁动画
    private AlphaAnimation switchBreathAnim;
    private ScaleAnimation switchOffAnim;

    /**
     * Guards that stop a second copy of a request from being posted while one is queued or
     * running; each runnable clears its own flag, and onPause clears all of them after removing
     * queued callbacks.
     */
    private boolean isInitingSwitchStatus;
    private boolean isInitingDeviceData;
    private boolean isInitingTimerData;
    private boolean isInitingNightModeStatus;
    /**
     * Carries the forceUpdate argument into initDeviceDataRunnable, which is built once and so
     * cannot capture the arguments of later calls.
     */
    private boolean isForceUpdateDeviceData; // 本次初始化设备数据是否强制刷新

    /**
     * True from a user toggle until the device reports the new switch value, the progress dialog
     * is cancelled, sending fails, or onPause runs; while set, further taps on the switch are
     * ignored.
     */
    private boolean isOnOrOffDeviceTaskRunning;

    /**
     * Each runnable is created on its first request and reused; posting the same instance twice
     * would queue it twice, which is why the isIniting flags gate every post.
     */
    private Runnable initDeviceDataRunnable;
    private Runnable initSwitchStatusRunnable;
    private Runnable initTimerDataRunnable;
    private Runnable initNightModeRunnable;
    private Runnable onOrOffDeviceRunnable;

    /**
     * Receives informs pushed by devices; kept in a field so onPause removes the very instance
     * onResume added.
     */
    private SuccessListener<CwmprpcIQ> cwmprpcIQSuccessListener;

    /**
     * Written on the UI thread by WeakFragmentHandler (isDeviceOn also by requestSwitchStatus and
     * the inform listener) and read by every view-update method.
     */
    private boolean isDeviceOnLine;
    private boolean isDeviceOn;// 设备开启状态
    private boolean isDeviceNightModeOn;// 设备夜间模式状态

    /**
     * Six pages shown in the introduction pager whenever there are no timers to list.
     */
    private final int[] introductionResArr = {
            R.mipmap.introduction_1,
            R.mipmap.introduction_2,
            R.mipmap.introduction_3,
            R.mipmap.introduction_4,
            R.mipmap.introduction_5,
            R.mipmap.introduction_6,
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The background looper must exist before anything posts to threadHandler. Registering
        // with Integer.MAX_VALUE gives this subscriber the highest EventBus priority for the
        // events it handles.
        initThreadHandler();
        EventBus.getDefault().register(this, Integer.MAX_VALUE);
        setAutoLogin(true);
        // Without arguments mDevice stays null and the loading runnable chooses a device later.
        if (getArguments() != null) {
            mDevice = (RosterItem) getArguments().getSerializable(KEY_DEVICE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // findView must run before initDefView and initTitleView touch the views; the title then
        // shows the argument device's name, if any, over the default layout.
        super.onViewCreated(view, savedInstanceState);
        findView();
        initDefView();
        initTitleView(mDevice);
        setListeners();

        // The ad check runs each time the view is created, and initPopupAd decides from the stored
        // time whether to fetch anything.
        initPopupAd();
    }


    @Override
    public void onStart() {
        super.onStart();
        // The guide overlay appears only when the first-show flag (default true) and the showLead
        // flag (default false) are both true; both are cleared before the overlay is shown, so it
        // does not reappear on the next start.
        if (PreferenceManager.getInstance(AppApplication.getInstance(), SP_NAME).getSharedBoolean(DeviceAddFragment.KEY_FIRST_SHOW_LEAD, true)
                && PreferenceManager.getInstance(AppApplication.getInstance(), SP_NAME).getSharedBoolean("showLead", false)) {
            PreferenceManager.getInstance(AppApplication.getInstance(), SP_NAME).putSharedBoolean(DeviceAddFragment.KEY_FIRST_SHOW_LEAD, false);
            PreferenceManager.getInstance(AppApplication.getInstance(), SP_NAME).putSharedBoolean("showLead", false);


            showLead();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A logged-in user gets a non-forced load that may come from cached data; otherwise the
        // default layout shows the logged-out status. The inform listener is added on every resume
        // and removed in onPause, so the two calls stay paired.
        if (ManagerFactory.getConnectionManager().isLogin()) {
            initDeviceDataAndHandlerView(false);
        } else {
            initDefView();
            mTVDeviceStatus.setText(R.string.status_logout);
        }
        setXmppListeners();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume: stops listening for informs, drops pending view messages, the delayed
        // switch command and queued background runnables, then resets every guard so the next
        // resume can post again. A runnable already executing on the background thread keeps
        // running.
        if (cwmprpcIQSuccessListener != null)
            ManagerFactory.getDeviceManager().removeCwmprpcIQListener(cwmprpcIQSuccessListener);
        handler.removeCallbacksAndMessages(null);
        threadHandler.removeCallbacksAndMessages(null);
        isInitingDeviceData = false;
        isInitingTimerData = false;
        isInitingSwitchStatus = false;
        isInitingNightModeStatus = false;
        isOnOrOffDeviceTaskRunning = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // handlerThread.quit() ends the background looper, and anything still queued there is
        // discarded.
        EventBus.getDefault().unregister(this);
        handlerThread.quit();
    }

    @Override
    public void onClick(View v) {
        // editTask stays null for the plan button, so that screen always opens in add mode; the
        // delay button looks up the device's existing delay timer and opens it for editing when
        // there is one.
        TimerTaskLocal editTask = null;
        switch (v.getId()) {
            case R.id.iv_switch:// 开关
                onOrOffDevice();
                break;
            case R.id.ll_add_plan_task:// 增加事件
                settingPlanTimer(editTask);
                break;
            case R.id.ll_add_delay_task:// 增加延时
                if (mDevice != null)
                    editTask = TimerUtil.getDelayTimerTaskByLID(mDevice.LID);
                settingDelayTimer(editTask);
                break;
            case R.id.iv_top_half2:// 增加设备
                // Adding a device needs a login; without one, auto-login is started and no screen
                // opens.
                if (!ManagerFactory.getConnectionManager().isLogin()) {
                    toAutoLogin(true);
                    return;
                }
                startFragment(DeviceAddFragment.class);
                break;
        }
    }

    private void initThreadHandler() {
        // Started in onCreate and quit in onDestroy, so threadHandler is only usable between those
        // two calls.
        handlerThread = new HandlerThread("main-fragment");
        handlerThread.start();
        // Built on the new thread's looper, so everything posted through threadHandler runs off
        // the UI thread.
        threadHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * 开关设备
     */
    private void onOrOffDevice() {
        // Taps are ignored while an earlier toggle is still waiting for the device's answer.
        if (isOnOrOffDeviceTaskRunning) return;
        if (mDevice == null || !ManagerFactory.getConnectionManager().isLogin()) {
            ToastUtil.shortToast(ResUtil.getString(R.string.failed_device_offline));
            return;
        }

        // A device whose isAuthRead() is true cannot be switched; the same check gates both timer
        // screens.
        if (mDevice.isAuthRead()) {
            ToastUtil.shortToast(ResUtil.getString(R.string.permission_invalid));
            return;
        }

        // 视觉效果
        playSwitchSound();
        // The UI flips optimistically to !isDeviceOn before anything is sent, while the isDeviceOn
        // field changes only when the device's answer arrives. When the socket is on, the off
        // animation plays first and the icons change at its end; when it is off, they change at
        // once.
        if (isDeviceOn) {
            playSwitchOffAnim(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Reads the field at the end of the 200 ms animation, when it still holds the
                    // confirmed state unless a device report arrived meanwhile.
                    updateViewOnDeviceStateChange(!isDeviceOn, false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            updateViewOnDeviceStateChange(!isDeviceOn, false);
        }

        // Cancelling the dialog removes the command if it has not run yet and restores the icons
        // from isDeviceOn, the last confirmed state; once the command has been sent, cancelling
        // only resets the UI.
        isOnOrOffDeviceTaskRunning = true;
        showCancelableProgress(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.removeCallbacks(onOrOffDeviceRunnable);
                updateViewOnDeviceStateChange(isDeviceOn, false);
                isOnOrOffDeviceTaskRunning = false;
                dismissProgress();
            }
        });
        // Built once; it reads isDeviceOn and mDevice when it runs, so it always requests the
        // opposite of the last confirmed state: on sends "0", off sends "1".
        if (onOrOffDeviceRunnable == null) {
            onOrOffDeviceRunnable = new Runnable() {
                @Override
                public void run() {
                    StatisticsUtil.onEvent(getContext(), isDeviceOn ? "pv_delay_switch_off" : "pv_delay_switch_on");
                    try {
                        CwmprpcIQ cwmprpcIQ = DeviceManager
                                .createCwmprpcIQ(ManagerFactory.getRosterManager().getLID(), mDevice.LID, IQ.Type.SET);
                        SetParameterValues setParameter = new SetParameterValues();
                        setParameter.putParamter("Device.SmartPlug.Socket.1.Switch",
                                isDeviceOn ? "0" : "1");
                        cwmprpcIQ.setParameterValues = setParameter;
                        // Sent without a response listener; confirmation arrives as an inform in
                        // cwmprpcIQSuccessListener, which dismisses the progress and clears
                        // isOnOrOffDeviceTaskRunning.
                        ManagerFactory.getDeviceManager().sendCwmprpcIQ(cwmprpcIQ, null);
                    } catch (LinkusException e) {
                        // On a send failure the optimistic UI is rolled back and the guard cleared
                        // so the user can try again.
                        isOnOrOffDeviceTaskRunning = false;
                        ToastUtil.shortToast(LinkusExceptionUtil.getErrMsg(e));
                        updateViewOnDeviceStateChange(isDeviceOn, false);
                        dismissProgress();
                        e.printStackTrace();
                    }
                }
            };
        }

        // Runs 500 ms later on the UI handler, after the sound and animation have started;
        // removing first keeps at most one pending copy.
        handler.removeCallbacks(onOrOffDeviceRunnable);
        handler.postDelayed(onOrOffDeviceRunnable, 500);
    }

    /**
     * 初始化设备数据
     */
    private void initDeviceDataAndHandlerView(final boolean forceUpdate) {
        // Resolves which device to show and posts MSG_INIT_TOP_HALF_VIEW with it, or with null
        // when there is none, which then starts the switch, night-mode and timer requests. A call
        // made while one is pending is dropped together with its forceUpdate value.
        if (!isInitingDeviceData) {
            isInitingDeviceData = true;
            isForceUpdateDeviceData = forceUpdate;
            if (initDeviceDataRunnable == null) {
                // The Thread object is used only as a Runnable that is posted to threadHandler, so
                // it runs on the "main-fragment" looper and is never started on its own. It is
                // created once and reads the forceUpdate value of the current call from
                // isForceUpdateDeviceData.
                initDeviceDataRunnable = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // With no current device, a forced load takes the first device of a
                        // freshly fetched list.
                        if (mDevice == null) {
                            if (isForceUpdateDeviceData) {
                                List<RosterItem> list = AlnetroApi.getDevicesList(true);
                                if (null != list && list.size() > 0)
                                    mDevice = list.get(0);
                                sendTopHalfViewMessage(mDevice);
                                isInitingDeviceData = false;
                            } else {
                                // Non-forced: the remembered device is tried first so its name
                                // reaches the title at once; a stored LID of "-1" skips straight
                                // to the device list.
                                String lastUsedDeviceLID = PreferenceManager.getUidInstance().getSharedString(KEY_LAST_DEVICE_LID, VALUE_DEVICE_ID_NULL);
                                if (!VALUE_DEVICE_ID_NULL.equals(lastUsedDeviceLID)) {
                                    mDevice = new RosterItem(lastUsedDeviceLID);
                                    mDevice.name = PreferenceManager.getUidInstance().getSharedString(KEY_LAST_DEVICE_NAME,
                                            ResUtil.getString(R.string.device_name_def));
                                    sendTitleMessage(mDevice);

                                    // The placeholder built from preferences is replaced by the
                                    // cached device; a null result means it is no longer known,
                                    // and the first device of the cached list is used instead.
                                    mDevice = AlnetroApi.getDeviceByLID(mDevice.LID, false);
                                    if (mDevice != null) {
                                        sendTopHalfViewMessage(mDevice);
                                        isInitingDeviceData = false;
                                        return;
                                    }
                                }
                                List<RosterItem> list = AlnetroApi.getDevicesList(false);
                                if (null != list && list.size() > 0)
                                    mDevice = list.get(0);
                                sendTopHalfViewMessage(mDevice);
                            }

                        } else {
                            // A known device is refreshed by its LID, from the server when forced;
                            // a null result hides the device board and shows the add-device
                            // button.
                            mDevice = AlnetroApi.getDeviceByLID(mDevice.LID, isForceUpdateDeviceData);
                            sendTopHalfViewMessage(mDevice);
                        }
                        isInitingDeviceData = false;
                    }
                });
            }
            // The post happens whether or not the runnable was just created; the guard above is
            // what prevents duplicates.
            threadHandler.post(initDeviceDataRunnable);
        }
    }

    /**
     * 请求设备开关状态
     */
    private void requestSwitchStatus() {
        // Asks the device for its current switch value and posts the result as
        // MSG_UPDATE_VIEW_SWITCH_CHANGE without a toast. As with the other request runnables, the
        // Thread is only used as a Runnable on threadHandler.
        if (!isInitingSwitchStatus) {
            isInitingSwitchStatus = true;
            if (initSwitchStatusRunnable == null) {
                initSwitchStatusRunnable = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ManagerFactory.getConnectionManager().isLogin() || mDevice == null)
                            return;
                        try {
                            CwmprpcIQ cwmprpcIQ = DeviceManager.createCwmprpcIQ(ManagerFactory
                                    .getRosterManager().getLID(), mDevice.LID, IQ.Type.GET);
                            GetParameterValues getParameter = new GetParameterValues();
                            getParameter.addParamter("Device.SmartPlug.Socket.1.Switch");
                            cwmprpcIQ.getParameterValues = getParameter;
                            // Blocks the background thread until the device answers; a null result
                            // or a response without parameters leaves the switch state untouched.
                            CwmprpcIQ cwmprpcIQResult = ManagerFactory.getDeviceManager()
                                    .sendCwmprpcIQForResponse(cwmprpcIQ, null);
                            GetParameterValuesResponse gpvresp = null;
                            if (cwmprpcIQResult != null) {
                                gpvresp = cwmprpcIQResult.getParameterValuesResponse;
                            }
                            if (gpvresp != null && gpvresp.parameterList != null) {
                                String status = gpvresp.getParameter("Device.SmartPlug.Socket.1.Switch");
                                // Only the string "1" counts as on; any other value, or a missing
                                // one, reads as off.
                                isDeviceOn = "1".equals(status);
                                sendDeviceSwitchMessage(isDeviceOn, false);
                            }
                            isInitingSwitchStatus = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            isInitingSwitchStatus = false;
                        }
                        isInitingSwitchStatus = false;
                    }
                });
            }
            threadHandler.post(initSwitchStatusRunnable);
        }
    }

    /**
     * 查看夜间模式开关
     */
    private void requestNightMode() {
        // Asks the device for its night-mode setting and posts the result as
        // MSG_UPDATE_VIEW_NIGHT_MODE, which only shows or hides the night-mode icon.
        if (!isInitingNightModeStatus) {
            isInitingNightModeStatus = true;
            if (initNightModeRunnable == null) {
                initNightModeRunnable = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ManagerFactory.getConnectionManager().isLogin() || mDevice == null)
                            return;
                        try {
                            CwmprpcIQ cwmprpcIQ = DeviceManager.createCwmprpcIQ(ManagerFactory
                                    .getRosterManager().getLID(), mDevice.LID, IQ.Type.GET);
                            GetParameterValues getParameter = new GetParameterValues();
                            getParameter.addParamter("Device.DeviceInfo.NightMode");
                            cwmprpcIQ.getParameterValues = getParameter;
                            CwmprpcIQ cwmprpcIQResult = ManagerFactory.getDeviceManager()
                                    .sendCwmprpcIQForResponse(cwmprpcIQ, null);
                            GetParameterValuesResponse gpvresp = null;
                            if (cwmprpcIQResult != null) {
                                gpvresp = cwmprpcIQResult.getParameterValuesResponse;
                            }
                            if (gpvresp != null && gpvresp.parameterList != null) {
                                String nightMode = gpvresp.getParameter("Device.DeviceInfo.NightMode");
                                if (nightMode != null) {
                                    // The parameter holds JSON, and any mode above zero means on,
                                    // so {"mode":0} reads as off and {"mode":2} as on. When the
                                    // parameter is absent, the previous value is posted again.
                                    JSONObject nightModeJson = new JSONObject(nightMode);
                                    int mode = nightModeJson.getInt("mode");
                                    isDeviceNightModeOn = mode > 0;
                                }
                                sendNightModeMessage(isDeviceNightModeOn);
                            }
                            isInitingNightModeStatus = false;
                        } catch (Exception e) {
                            // JSON errors land here as well, leaving isDeviceNightModeOn as it
                            // was.
                            e.printStackTrace();
                            isInitingNightModeStatus = false;
                        }
                        isInitingNightModeStatus = false;
                    }
                });
            }
            threadHandler.post(initNightModeRunnable);
        }
    }

    /**
     * 查看定时器列表
     */
    private void requestTimerData(final boolean isForceUpdate) {
        // Loads the current device's timers on the background thread, sorts them and posts them as
        // MSG_INIT_TASK_LIST. The runnable is built on the first call and keeps that call's
        // isForceUpdate; every caller in this class passes true.
        if (!isInitingTimerData) {
            isInitingTimerData = true;
            // A swipe-to-refresh already shows its own spinner, so the list's progress view is
            // shown only otherwise; initBottomHalfViewWithTimerData or the error path hides it
            // again.
            if (mRCVTaskList.getSwipeToRefresh() == null || !mRCVTaskList.getSwipeToRefresh().isRefreshing())
                mRCVTaskList.showProgress();
            if (initTimerDataRunnable == null) {
                initTimerDataRunnable = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ManagerFactory.getConnectionManager().isLogin() || mDevice == null)
                            return;
                        try {
                            // Null and empty results are passed on unchanged and end up showing
                            // the introduction pager.
                            timerTaskList = AlnetroApi.getTimerListByLID(mDevice.LID, isForceUpdate);

                            if (timerTaskList != null && timerTaskList.size() > 0) {
                                // Sorted soonest-first by TimerTaskComparator before display.
                                Collections.sort(timerTaskList, new TimerTaskComparator());
                            }
                            sendTimerViewMessage(timerTaskList);

                            if (isForceUpdate) {
                                // After a forced fetch, the device's local notifications are
                                // rebuilt from the new list, keyed by the local username and the
                                // device's LID and name.
                                LocalNotificationHelper.getInstance().addTimerNotification(PreferenceManager.getLocalUsername(), mDevice.LID, mDevice.name, timerTaskList);
                            }

                            isInitingTimerData = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The progress view must be hidden on the UI thread; a detached
                            // fragment has no activity, so nothing is run then.
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRCVTaskList.hideProgress();
                                    }
                                });
                            isInitingTimerData = false;
                        }
                        isInitingTimerData = false;
                    }
                });
            }
            threadHandler.post(initTimerDataRunnable);
        }
    }

    /**
     * 设置周期定时器
     */
    private void settingPlanTimer(TimerTaskLocal task) {
        // Opens the plan-timer screen for the current device, in edit mode with the task when one
        // is given and in add mode otherwise. It requires a known, online device whose
        // isAuthRead() is false.
        if (mDevice == null || !isDeviceOnLine) {
            ToastUtil.shortToast(ResUtil.getString(R.string.failed_device_offline));
            return;
        }

        if (mDevice.isAuthRead()) {
            ToastUtil.shortToast(ResUtil.getString(R.string.permission_invalid));
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(TimerBaseFragment.KEY_DEVICE_LID, mDevice.LID);
        if (task != null) {
            bundle.putInt(TimerBaseFragment.KEY_TIMER_TYPE, TimerBaseFragment.TYPE_TIMER_EDIT);
            bundle.putSerializable(TimerBaseFragment.KEY_TIMER_TASK, task);
        } else {
            bundle.putInt(TimerBaseFragment.KEY_TIMER_TYPE, TimerBaseFragment.TYPE_TIMER_ADD);
        }
        startFragment(PlanTimerSettingFragment.class, bundle);
    }

    /**
     * 设定延时定时器
     */
    private void settingDelayTimer(TimerTaskLocal task) {
        // Same checks and bundle as settingPlanTimer, but opens the delay-timer screen.
        if (mDevice == null || !isDeviceOnLine) {
            ToastUtil.shortToast(ResUtil.getString(R.string.failed_device_offline));
            return;
        }

        if (mDevice.isAuthRead()) {
            ToastUtil.shortToast(ResUtil.getString(R.string.permission_invalid));
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(TimerBaseFragment.KEY_DEVICE_LID, mDevice.LID);
        if (task != null) {
            bundle.putInt(TimerBaseFragment.KEY_TIMER_TYPE, TimerBaseFragment.TYPE_TIMER_EDIT);
            bundle.putSerializable(TimerBaseFragment.KEY_TIMER_TASK, task);
        } else {
            bundle.putInt(TimerBaseFragment.KEY_TIMER_TYPE, TimerBaseFragment.TYPE_TIMER_ADD);
        }
        startFragment(DelayTimerSettingFragment.class, bundle);
    }

    /**
     * Sets the title only: an empty name falls back to the default device name, and a null device
     * shows the no-device title without hiding the right button.
     */
    private void initTitleView(RosterItem device) {
        if (device != null) {
            titleBar.setTitleTxt(TextUtils.isEmpty(device.name) ? ResUtil.getString(R.string.device_name_def) : device.name);
            titleBar.showRightBtn();
        } else {
            titleBar.setTitleTxt(ResUtil.getString(R.string.title_no_device));
        }
    }

    /**
     * 初始化界面显示数据
     */
    private void initTopHalfViewWithDeviceData(RosterItem device) {
        // The stored LID and name are what the next non-forced load reads to fill the title before
        // the device list is available.
        if (device != null) {
            // 记录一份，以便启动之初显示
            PreferenceManager.getUidInstance().putSharedString(KEY_LAST_DEVICE_LID, device.LID);
            PreferenceManager.getUidInstance().putSharedString(KEY_LAST_DEVICE_NAME, device.name);

            titleBar.setTitleTxt(TextUtils.isEmpty(device.name)
                    ? ResUtil.getString(R.string.device_name_def) : device.name);
            titleBar.showRightBtn();
            mTopHalfDeviceBoard.setVisibility(View.VISIBLE);
            mTopHalfBtnAdd.setVisibility(View.INVISIBLE);

            // Presence is read from the parameter: the device-data thread may set mDevice to null
            // (a removed device) between the handler's assignment and this line.
            isDeviceOnLine = PresenceManager.isAvailable(device.LID);
            // Goes through MSG_UPDATE_VIEW_CONNECTION_CHANGE, which writes isDeviceOnLine again on
            // the UI thread and draws the online or offline look 500 ms later.
            sendDeviceConnectionMessage(isDeviceOnLine);

        } else {// 当前没添加过设备
            // 删除本地记录，以便启动之初显示
            PreferenceManager.getUidInstance().putSharedString(KEY_LAST_DEVICE_LID, VALUE_DEVICE_ID_NULL);
            PreferenceManager.getUidInstance().putSharedString(KEY_LAST_DEVICE_NAME, "");

            // initDefView makes the device board visible, so the two visibility calls after it
            // must follow it to show the add button instead.
            initDefView();
            mTopHalfDeviceBoard.setVisibility(View.INVISIBLE);
            mTopHalfBtnAdd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化定时器列表显示
     */
    private void initBottomHalfViewWithTimerData(List<TimerTaskLocal> dataList) {
        // Every successful timer fetch ends here, so the list's progress view is hidden first.
        mRCVTaskList.hideProgress();
        // With no timers, the introduction pager takes the list's place and the timeline is
        // hidden.
        if (dataList == null || dataList.size() == 0) {
            mRCVTaskList.setVisibility(View.INVISIBLE);
            mRLIntroduction.setVisibility(View.VISIBLE);
            mViewTimeLine.setVisibility(View.INVISIBLE);
        } else {
            mViewTimeLine.setVisibility(View.VISIBLE);
            // The timeline is blue only when the device is both online and switched on, and grey
            // otherwise.
            mViewTimeLine.setBackgroundColor(Color.parseColor(isDeviceOnLine && isDeviceOn ? "#00A2FF" : "#B3B3B3"));
            mRCVTaskList.setVisibility(View.VISIBLE);
            mRLIntroduction.setVisibility(View.INVISIBLE);

            // The adapter is created once, and later lists replace its data in place. Item clicks
            // pick the delay or plan screen by the task's own isDelayTimer() and pass the task, so
            // the screen opens in edit mode.
            if (timerListAdapter == null) {
                timerListAdapter = new TimerListAdapter(dataList);
                timerListAdapter.setOnRecyclerItemClickListener(new BaseRecyclerAdapter.OnRecyclerItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        TimerTaskLocal task = (TimerTaskLocal) timerListAdapter.getDataList().get(position);
                        if (task == null) return;
                        if (task.isDelayTimer())
                            settingDelayTimer(task);
                        else
                            settingPlanTimer(task);
                    }
                });
                timerListAdapter.setIsDeviceOnLine(isDeviceOnLine);
                timerListAdapter.setIsDeviceOn(isDeviceOn);
                mRCVTaskList.setAdapter(timerListAdapter);
            } else {
                timerListAdapter.setIsDeviceOnLine(isDeviceOnLine);
                timerListAdapter.setIsDeviceOn(isDeviceOn);
                timerListAdapter.setItemDataList(dataList);
                timerListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 设备开关数据发生变化时更新显示
     */
    private void updateViewOnDeviceStateChange(boolean isDeviceOn, boolean needToast) {
        // The isDeviceOn parameter, not the field, decides the icons, which lets onOrOffDevice
        // preview the opposite state and later roll back. An offline device gets the offline look
        // whatever the switch value.
        if (isDeviceOnLine) {
            updateViewOnline();
            if (isDeviceOn) {
                mIVSocketControllable.setImageResource(R.mipmap.socket_controllable_on);
                mIVSwitch.setImageResource(R.mipmap.ic_switch_on1);
                startSwitchBreathAnim();
            } else {
                mIVSocketControllable.setImageResource(R.mipmap.socket_controllable_off);
                mIVSwitch.setImageResource(R.mipmap.ic_switch_off1);
                stopSwitchBreathAnim();
            }

            if (needToast)
                ToastUtil.shortToast(isDeviceOn ? R.string.device_on : R.string.device_off);
        } else {
            updateViewOffline();
        }
        // A switch change also refreshes the timer list, which MSG_GET_TASK_LIST reloads 500 ms
        // later.
        if (timerListAdapter != null) {
            timerListAdapter.setIsDeviceOn(isDeviceOn);
            sendGetTaskListMessage();
        }
    }

    /**
     * 连接状态变更处理
     */
    private void updateViewOnConnectStateChange() {
        // Only the adapter's online flag changes here; its rows are redrawn without fetching
        // again.
        if (isDeviceOnLine) {
            updateViewOnline();
        } else {
            updateViewOffline();
        }
        if (timerListAdapter != null) {
            timerListAdapter.setIsDeviceOnLine(isDeviceOnLine);
            timerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设备连接状态更新
     */
    private void updateViewOnline() {
        // The status text stays hidden unless there is no device or it is read-only
        // (isAuthRead()); in that case the un-auth text appears and both add buttons are greyed.
        mTVDeviceStatus.setVisibility(View.INVISIBLE);
        mIVSocketUncontrollable.setImageResource(R.mipmap.socket_uncontrollable_on);
        mIVWifiState.setImageResource(R.mipmap.ic_wifi_on1);
        mIVSocketUsb.setImageResource(R.mipmap.socket_usb_on);

        if (mDevice == null || mDevice.isAuthRead()) {
            mTVDeviceStatus.setVisibility(View.VISIBLE);
            mTVDeviceStatus.setText(R.string.status_un_auth);
            mIVAddDelayTask.setImageResource(R.mipmap.btn_add_delay_task_off);
            mIVAddPlanTask.setImageResource(R.mipmap.btn_add_plan_task_off);
        } else {
            mIVAddDelayTask.setImageResource(R.mipmap.btn_add_delay_task_on);
            mIVAddPlanTask.setImageResource(R.mipmap.btn_add_plan_task_on);
        }
        // The timeline colour follows isDeviceOn alone because this method only runs when the
        // device is online.
        mViewTimeLine.setBackgroundColor(Color.parseColor(isDeviceOn ? "#00A2FF" : "#B3B3B3"));
    }

    /**
     * 设备连接状态更新
     */
    private void updateViewOffline() {
        // Everything takes its off look regardless of the switch state, and the breathing
        // animation stops.
        mTVDeviceStatus.setVisibility(View.VISIBLE);
        mTVDeviceStatus.setText(R.string.failed_device_offline);
        mIVSocketUncontrollable.setImageResource(R.mipmap.socket_uncontrollable_off);
        mIVWifiState.setImageResource(R.mipmap.ic_wifi_off1);
        mIVSocketUsb.setImageResource(R.mipmap.socket_usb_off);

        mIVAddDelayTask.setImageResource(R.mipmap.btn_add_delay_task_off);
        mIVAddPlanTask.setImageResource(R.mipmap.btn_add_plan_task_off);

        mIVSocketControllable.setImageResource(R.mipmap.socket_controllable_off);
        mIVSwitch.setImageResource(R.mipmap.ic_switch_off1);

        stopSwitchBreathAnim();
        mViewTimeLine.setBackgroundColor(Color.parseColor("#B3B3B3"));
    }

    private void setXmppListeners() {
        // The listener is created once and added again on every resume; onPause removes it, so it
        // is registered at most once at a time.
        if (cwmprpcIQSuccessListener == null) {
            cwmprpcIQSuccessListener = new SuccessListener<CwmprpcIQ>() {
                @Override
                public void onSuccess(CwmprpcIQ cwmprpcIQ) {
                    // Any inform dismisses the progress dialog, and this is how a pending toggle's
                    // dialog closes.
                    dismissProgress();
                    if (mDevice == null || cwmprpcIQ == null || cwmprpcIQ.inform == null || cwmprpcIQ.inform.configChangedList == null)
                        return;
                    // Only informs whose sender contains the current device's LID as a substring
                    // are used.
                    if (!TextUtils.isEmpty(cwmprpcIQ.getFrom())
                            && cwmprpcIQ.getFrom().contains(mDevice.LID)) {
                        if (cwmprpcIQ.inform.configChangedList.containsKey("Device.SmartPlug.Socket.1.Switch")) {
                        // A reported switch value of "1" means on. The toast appears only when the
                        // report answers a user toggle, after which taps are accepted again.
                        isDeviceOn = cwmprpcIQ.inform.configChangedList
                                .get("Device.SmartPlug.Socket.1.Switch").equals("1");
                        sendDeviceSwitchMessage(isDeviceOn, isOnOrOffDeviceTaskRunning);
                        isOnOrOffDeviceTaskRunning = false;
                        }

                        if (cwmprpcIQ.inform.configChangedList.containsKey("Device.DeviceInfo.NightMode")) {
                            String nightMode = cwmprpcIQ.inform.configChangedList.get("Device.DeviceInfo.NightMode");
                            if (nightMode != null) {
                                try {
                                    JSONObject mJson = new JSONObject(nightMode);

                                    int mNightMode = mJson.getInt("mode");

                                    // A mode of 0 means off and anything else means on, matching
                                    // the mode > 0 test in requestNightMode.
                                    if (mNightMode == 0) {
                                        closeNightMode();
                                    } else {
                                        openNightMode();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }
            };
        }
        ManagerFactory.getDeviceManager().addCwmprpcIQListener(cwmprpcIQSuccessListener);
    }

    private void openNightMode() {
    }

    private void closeNightMode() {
    }

    /**
     * 选中设备切换事件监听
     */
    public void onEventMainThread(DeviceClickEvent event) {
        // containsCurrentDevice also swaps mDevice for the event's item, so clicking the device
        // already shown only forces a fresh fetch of it.
        if (containsCurrentDevice(event.getRosterItem())) {// 实现了重复点击没影响
            // The true flag makes AlnetroApi fetch the device again rather than use cached data,
            // as in the forced loading path.
            mDevice = AlnetroApi.getDeviceByLID(mDevice.LID, true);
            sendTopHalfViewMessage(mDevice);
        } else {
            // For a different device, the old device's pending view messages are dropped and the
            // device, switch and timer guards reset so the new loading chain is not blocked. The
            // default layout and title then appear before the non-forced load.
            handler.removeCallbacksAndMessages(null);
            isInitingSwitchStatus = false;
            isInitingTimerData = false;
            isInitingDeviceData = false;
            mDevice = event.getRosterItem();
            initDefView();
            sendTitleMessage(mDevice);
            initDeviceDataAndHandlerView(false);
        }
    }

    /**
     * 定时器列表发生变化
     */
    public void onEventMainThread(TimerListChangeEvent event) {
        // Ignored unless logged in and the event concerns the shown device; the refetch goes
        // through the delayed MSG_GET_TASK_LIST, so a burst of changes triggers one load.
        if (mDevice == null ||
                !mDevice.LID.equals(event.deviceLID) || !ManagerFactory.getConnectionManager().isLogin())
            return;
        sendGetTaskListMessage();
    }

    /**
     * The cache is updated before the early return, so an empty event still reaches AlnetroApi.
     */
    public void onEventMainThread(RosterItemUpdatedEvent event) {
        AlnetroApi.onRosterItemUpdated(event.rosterItemArrayList);

        if (event.rosterItemArrayList == null || event.rosterItemArrayList.size() == 0)
            return;
        // With no device shown, the first updated item becomes current; when the shown device is
        // among the items, containsCurrentDevice has already swapped in the updated copy before
        // the view and timer list refresh.
        if (mDevice == null) {
            mDevice = event.rosterItemArrayList.get(0);
            sendTopHalfViewMessage(mDevice);
        } else if (containsCurrentDevice(event.rosterItemArrayList)) {
            sendTopHalfViewMessage(mDevice);
            sendGetTaskListMessage();
        }
    }

    /**
     * 添加设备
     */
    public void onEventMainThread(RosterItemAddedEvent event) {
        AlnetroApi.onRosterItemAdded(event.rosterItemArrayList);

        if (event.rosterItemArrayList == null || event.rosterItemArrayList.size() == 0)
            return;
        // A newly added device always becomes the shown one, and only the first item of the event
        // is used.
        mDevice = event.rosterItemArrayList.get(0);
        sendTopHalfViewMessage(mDevice);
    }

    /**
     * 删除设备
     */
    public void onEventMainThread(RosterItemRemovedEvent event) {
        AlnetroApi.onRosterItemRemoved(event.rosterItemArrayList);

        // When the shown device is removed, the remembered LID is cleared and a forced load picks
        // the first remaining device, or shows the add button if none remain.
        if (containsCurrentDevice(event.rosterItemArrayList)) {
            mDevice = null;

            // 删除本地记录，以便启动之初显示
            PreferenceManager.getUidInstance().putSharedString(KEY_LAST_DEVICE_LID, VALUE_DEVICE_ID_NULL);
            PreferenceManager.getUidInstance().putSharedString(KEY_LAST_DEVICE_NAME, "");

            // 重新加载默认设备
            initDeviceDataAndHandlerView(true);
        }
    }

    /**
     * 联网状态变更
     */
    public void onEventMainThread(PresenceChangeEvent event) {
        if (containsCurrentDevice(event.rosterItem)) {
            // isAvailable is called with the event's RosterItem, which carries the new presence,
            // here but with a LID in initTopHalfViewWithDeviceData. Both are used to read presence.
            isDeviceOnLine = PresenceManager.isAvailable(event.rosterItem);
            sendDeviceConnectionMessage(isDeviceOnLine);
        }
    }

    /**
     * 登录成功推送处理
     */
    public void onEventMainThread(LoginSucceedEvent event) {
        //  初始化界面
        initDeviceDataAndHandlerView(true);
    }

    /**
     * All send methods follow one pattern: drop any pending message of the same code, then post
     * the new one 500 ms later. Calls closer together than that collapse into the last one; for
     * example, calls at 0, 100 and 200 ms give a single message at 700 ms carrying the last value.
     */
    private void sendTitleMessage(RosterItem data) {
        handler.removeMessages(MSG_INIT_TITLE);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_INIT_TITLE, data), 500);
    }

    private void sendTopHalfViewMessage(RosterItem data) {
        handler.removeMessages(MSG_INIT_TOP_HALF_VIEW);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_INIT_TOP_HALF_VIEW, data), 500);
    }

    private void sendTimerViewMessage(List<? extends BaseData> datas) {
        handler.removeMessages(MSG_INIT_TASK_LIST);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_INIT_TASK_LIST, datas), 500);
    }

    private void sendNightModeMessage(boolean isNightModeOn) {
        handler.removeMessages(MSG_UPDATE_VIEW_NIGHT_MODE);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_VIEW_NIGHT_MODE, isNightModeOn), 500);
    }

    /**
     * The two booleans travel as 1 or 0, in arg1 for the switch and in arg2 for the toast, and the
     * handler compares each with 1.
     */
    private void sendDeviceSwitchMessage(boolean isDeviceOn, boolean needToast) {
        handler.removeMessages(MSG_UPDATE_VIEW_SWITCH_CHANGE);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_VIEW_SWITCH_CHANGE,
                isDeviceOn ? 1 : 0, needToast ? 1 : 0), 500);
    }

    private void sendDeviceConnectionMessage(boolean isAvailable) {
        handler.removeMessages(MSG_UPDATE_VIEW_CONNECTION_CHANGE);
        handler.sendMessageDelayed(handler.obtainMessage(
                MSG_UPDATE_VIEW_CONNECTION_CHANGE, isAvailable), 500);
    }

    private void sendGetTaskListMessage() {
        handler.removeMessages(MSG_GET_TASK_LIST);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_TASK_LIST), 500);
    }


    /**
     * Matches by LID only, and gives false when either side is null.
     */
    private boolean containsCurrentDevice(RosterItem rosterItemFromListener) {
        return mDevice != null
                && rosterItemFromListener != null
                && mDevice.LID.equals(rosterItemFromListener.LID);
    }


    /**
     * Besides matching, this replaces mDevice with the listener's item and passes the pair to
     * AlnetroApi.replaceDevice, so callers see the fresh copy afterwards. Null or empty lists and
     * a null mDevice give false.
     */
    private boolean containsCurrentDevice(List<RosterItem> rosterItemFromListenerList) {
        if (rosterItemFromListenerList != null && rosterItemFromListenerList.size() != 0 && mDevice != null) {
            for (RosterItem rosterFromListener : rosterItemFromListenerList) {
                if (mDevice.LID.equals(rosterFromListener.LID)) {
                    mDevice = rosterFromListener;
                    AlnetroApi.replaceDevice(mDevice, rosterFromListener);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must run before any other view method; the task list also gets its linear layout manager and
     * four refresh colours here.
     */
    private void findView() {
        titleBar = (CommonTitleBar) findViewById(R.id.tb_main);
        mTopHalfDeviceBoard = findViewById(R.id.rl_top_half1);
        mTopHalfBtnAdd = findViewById(R.id.iv_top_half2);
        mRCVTaskList = (SuperRecyclerView) findViewById(R.id.rc_task);
        mRLIntroduction = (RelativeLayout) findViewById(R.id.rl_introduction);
        mTVDeviceStatus = (TextView) findViewById(R.id.tv_device_offline);
        mIVSocketUncontrollable = (ImageView) findViewById(R.id.iv_socket_uncontrollable);
        mIVSocketControllable = (ImageView) findViewById(R.id.iv_socket_controllable);
        mIVNightMode = (ImageView) findViewById(R.id.iv_night_mode);
        mIVWifiState = (ImageView) findViewById(R.id.iv_wifi_state);
        mIVSocketUsb = (ImageView) findViewById(R.id.iv_socket_usb);
        mIVSwitchBg = (ImageView) findViewById(R.id.iv_switch_bg);
        mIVSwitch = (ImageView) findViewById(R.id.iv_switch);
        mViewTimeLine = findViewById(R.id.v_timeline);
        mIVAddDelayTask = (ImageView) findViewById(R.id.iv_add_delay_task);
        mIVAddPlanTask = (ImageView) findViewById(R.id.iv_add_plan_task);
        mVPIntroduction = (ViewPager) findViewById(R.id.vp_introduction);
        mIndicatorIntroduction = (CircleIndicator) findViewById(R.id.indicator_introduction);

        mRCVTaskList.setRefreshingColorResources(android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light, android.R.color.holo_red_light);
        mRCVTaskList.setLayoutManager(new LinearLayoutManager(getContext()));

        mRlLeadAddDevice = findViewById(R.id.rl_lead_add_device);
        mRlLeadSocket = findViewById(R.id.rl_lead_socket);
    }

    /**
     * Resets the screen to its no-data look: no-device title, greyed icons, no night-mode icon,
     * and the introduction pager in place of timers. The pager adapter and indicator are attached
     * only on the first call.
     */
    private void initDefView() {
        titleBar.setTitleTxt(ResUtil.getString(R.string.title_no_device));
        titleBar.hideRightBtn();
        mTopHalfDeviceBoard.setVisibility(View.VISIBLE);
        mTopHalfBtnAdd.setVisibility(View.INVISIBLE);

        mRLIntroduction.setVisibility(View.VISIBLE);
        mRCVTaskList.setVisibility(View.INVISIBLE);

        mTVDeviceStatus.setVisibility(View.VISIBLE);
        mTVDeviceStatus.setText("");
        mIVSocketUncontrollable.setImageResource(R.mipmap.socket_uncontrollable_off);
        mIVSocketControllable.setImageResource(R.mipmap.socket_controllable_off);
        mIVNightMode.setVisibility(View.INVISIBLE);
        mIVWifiState.setImageResource(R.mipmap.ic_wifi_off1);
        mIVSocketUsb.setImageResource(R.mipmap.socket_usb_off);
        mIVSwitch.setImageResource(R.mipmap.ic_switch_off1);
        stopSwitchBreathAnim();

        mViewTimeLine.setVisibility(View.INVISIBLE);
        mIVAddDelayTask.setImageResource(R.mipmap.btn_add_delay_task_off);
        mIVAddPlanTask.setImageResource(R.mipmap.btn_add_plan_task_off);

        if (introductionAdapter == null) {
            introductionAdapter = new IntroductionVPAdapter(getContext(), introductionResArr);
            mVPIntroduction.setAdapter(introductionAdapter);
            mIndicatorIntroduction.setViewPager(mVPIntroduction);
        }
    }

    /**
     * 设置监听
     */
    private void setListeners() {
        mTopHalfBtnAdd.setOnClickListener(this);
        findViewById(R.id.ll_add_delay_task).setOnClickListener(this);
        findViewById(R.id.ll_add_plan_task).setOnClickListener(this);
        mIVSwitch.setOnClickListener(this);
        titleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left title button only posts an OpenLeftEvent for other subscribers and does
                // nothing else here.
                EventBus.getDefault().post(new OpenLeftEvent());
            }
        });
        // The device-manager button needs a login and a current device, which is passed to the
        // next screen as a serialized RosterItem; without a device only a toast appears.
        titleBar.setRightBtnOnclickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                if (!ManagerFactory.getConnectionManager().isLogin()) {
                    toAutoLogin(true);
                    return;
                }
                if (mDevice == null) {
                    ToastUtil.shortToast("请选择要操作的小萌插排");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(DeviceManagerFragment.BUNDLE_KEY_ROSTER_ITEM, mDevice);
                    startFragment(DeviceManagerFragment.class, bundle);
                }
            }
        });
        // Pull-to-refresh uses the same delayed MSG_GET_TASK_LIST path, which always forces a
        // server fetch.
        mRCVTaskList.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sendGetTaskListMessage();
            }
        });
        // The guide has two steps: tapping the add-device overlay swaps it for the socket overlay,
        // and tapping that hides both.
        mRlLeadAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRlLeadAddDevice.setVisibility(View.GONE);
                mRlLeadSocket.setVisibility(View.VISIBLE);

            }
        });
        mRlLeadSocket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRlLeadAddDevice.setVisibility(View.GONE);
                mRlLeadSocket.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only starts the first guide step; the click listeners from setListeners advance it.
     */
    public void showLead() {
        mRlLeadAddDevice.setVisibility(View.VISIBLE);
    }

    private void playSwitchOffAnim() {
        playSwitchOffAnim(null);
    }

    /**
     * The animation and its inner listener are built on the first call, so the listener passed
     * then is the one kept and later arguments are not used. The background scales from 0 to 1.2
     * around its centre in 200 ms and is then hidden.
     */
    private void playSwitchOffAnim(final Animation.AnimationListener animationListener) {
        if (switchOffAnim == null) {
            switchOffAnim = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            switchOffAnim.setDuration(200);
            // With fill-after off, the view returns to its normal scale once the animation ends.
            switchOffAnim.setFillAfter(false);
            switchOffAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mIVSwitchBg.setVisibility(View.INVISIBLE);
                    if (animationListener != null)
                        animationListener.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        mIVSwitchBg.setVisibility(View.VISIBLE);
        mIVSwitchBg.clearAnimation();
        mIVSwitchBg.startAnimation(switchOffAnim);
    }

    /**
     * Fades the background in and out without end, 1000 ms up and 1000 ms back down, so one full
     * pulse lasts 2 seconds.
     */
    private void startSwitchBreathAnim() {
        if (switchBreathAnim == null) {
            switchBreathAnim = new AlphaAnimation(0, 1);
            switchBreathAnim.setDuration(1000);
            switchBreathAnim.setRepeatCount(Animation.INFINITE);
            switchBreathAnim.setRepeatMode(Animation.REVERSE);
        }
        mIVSwitchBg.setVisibility(View.VISIBLE);
        mIVSwitchBg.clearAnimation();
        mIVSwitchBg.startAnimation(switchBreathAnim);
    }

    /**
     * Hides the background even when no breathing animation was ever created.
     */
    private void stopSwitchBreathAnim() {
        if (switchBreathAnim != null)
            mIVSwitchBg.clearAnimation();
        mIVSwitchBg.setVisibility(View.INVISIBLE);
    }

    /**
     * Loading the sound is asynchronous, so playback waits for the load-complete callback; the
     * sound plays once (loop 0) at normal rate (1).
     */
    private void playSwitchSound() {
        SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);//关联streamType
        final int sourceId = soundPool.load(getContext(), R.raw.sound_switch, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(sourceId, 2, 2, 0, 0, 1);
            }
        });
    }

    /**
     * Holds the fragment weakly so delayed messages do not keep a destroyed fragment alive, and a
     * collected fragment turns each message into a no-op. Each case writes the carried value into
     * the fragment's field before redrawing.
     */
    private static class WeakFragmentHandler extends Handler {

        WeakReference<MainFragment> mainFragmentWeakReference;

        public MainFragment mainFragment;

        public WeakFragmentHandler(MainFragment mainFragment) {
            mainFragmentWeakReference = new WeakReference<>(mainFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            mainFragment = mainFragmentWeakReference.get();
            if (mainFragment == null) return;
            switch (msg.what) {
                case MSG_INIT_TITLE:
                    mainFragment.mDevice = (RosterItem) msg.obj;
                    mainFragment.initTitleView(mainFragment.mDevice);
                    break;
                // The central step of the loading chain. It commits mDevice on the UI thread and
                // draws the top half; for a real device it also starts the switch and night-mode
                // requests, plus a timer request when no timers are held yet.
                case MSG_INIT_TOP_HALF_VIEW:
                    mainFragment.mDevice = (RosterItem) msg.obj;
                    mainFragment.initTopHalfViewWithDeviceData(mainFragment.mDevice);
                    if (mainFragment.mDevice != null) {
                        if (mainFragment.timerTaskList == null || mainFragment.timerTaskList.size() == 0)
                            mainFragment.requestTimerData(true);
                        mainFragment.requestSwitchStatus();
                        mainFragment.requestNightMode();
                    }
                    break;
                case MSG_INIT_TASK_LIST:
                    // The list arrives already sorted by requestTimerData.
                    mainFragment.timerTaskList = (ArrayList<TimerTaskLocal>) msg.obj;
                    mainFragment.initBottomHalfViewWithTimerData(mainFragment.timerTaskList);
                    break;
                case MSG_UPDATE_VIEW_CONNECTION_CHANGE:
                    mainFragment.isDeviceOnLine = (Boolean) msg.obj;
                    mainFragment.updateViewOnConnectStateChange();
                    break;
                case MSG_UPDATE_VIEW_SWITCH_CHANGE:
                    mainFragment.isDeviceOn = msg.arg1 == 1;
                    mainFragment.updateViewOnDeviceStateChange(
                            mainFragment.isDeviceOn, msg.arg2 == 1);
                    break;
                case MSG_UPDATE_VIEW_NIGHT_MODE:
                    mainFragment.isDeviceNightModeOn = (Boolean) msg.obj;
                    if (mainFragment.mIVNightMode != null) {
                        mainFragment.mIVNightMode.setVisibility(mainFragment.isDeviceNightModeOn ? View.VISIBLE : View.INVISIBLE);
                    }
                    break;
                // Timer refreshes from events, switch changes and pull-to-refresh all end here,
                // and each one forces a server fetch.
                case MSG_GET_TASK_LIST:
                    if (mainFragment.mDevice != null)
                        mainFragment.requestTimerData(true);
                    break;
            }
        }
    }

    /**
     * Orders timers by nextExtTimeSecond ascending and breaks ties by id; for example, 100 against
     * 160 gives -60, which puts the first timer ahead.
     */
    private static class TimerTaskComparator implements Comparator<TimerTaskLocal> {

        @Override
        public int compare(TimerTaskLocal taskLocal1, TimerTaskLocal taskLocal2) {
            if (taskLocal1.nextExtTimeSecond == taskLocal2.nextExtTimeSecond)
                return taskLocal1.id.compareTo(taskLocal2.id);
            return (int) (taskLocal1.nextExtTimeSecond - taskLocal2.nextExtTimeSecond);
        }
    }

    /**
     * The stored next time defaults to 1, so on first launch the current time is past it and the
     * ad is requested. Once the ad is parsed, a 5-second delay on adHandler passes before any
     * decision, and onStop cancels that delay.
     */
    private void initPopupAd() {
        final long now = System.currentTimeMillis();
        final long nextTime = PreferenceManager.getInstance().getSharedLong(PopupAdDialogNextTime, 1);
        // 需要弹窗
        if (now >= nextTime) {
            // The base address comes from the powerstrip.configHost setting with a built-in
            // default; a response that PopupAd.parseResult cannot turn into an ad ends the check
            // here.
            NetApi.requestApi(NetCode.setting("powerstrip.configHost", "http://ads.example") + "/image_ad.json", new ResponseListener<String>() {
                @Override
                public void onResponse(String response) {
                    final PopupAd popupAd = PopupAd.parseResult(response);
                    if (popupAd != null) {
                        adHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A stored 0 never shows the ad; it only schedules the next one
                                // when the fetched ad now has a positive interval.
                                if (nextTime == 0 && popupAd.getInterval() > 0) {
                                    PreferenceManager.getInstance().putSharedLong(PopupAdDialogNextTime, now + popupAd.getInterval() * 1000);
                                }
                                // 时间已到
                                if (nextTime > 0 && now > nextTime) {
                                    // When the time is due and the activity is still alive, the ad
                                    // is shown and the next time is set to now plus the interval
                                    // in seconds. For example, an interval of 3600 gives now +
                                    // 3,600,000 ms, while an interval of 0 or less stores 0.
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        showPopupAdDialog(popupAd);
                                        // 计算下次弹窗时间
                                        if (popupAd.getInterval() > 0) {
                                            PreferenceManager.getInstance().putSharedLong(PopupAdDialogNextTime, now + popupAd.getInterval() * 1000);
                                        } else {
                                            PreferenceManager.getInstance().putSharedLong(PopupAdDialogNextTime, 0);
                                        }
                                    }
                                }
                            }
                        }, 5000);
                    }
                }
            });
        }
    }

    /**
     * Any dialog already added under the same tag, the class's canonical name, is removed in the
     * same transaction, so a new ad replaces an earlier one. commitAllowingStateLoss lets the
     * commit go through even after the activity has saved its state.
     */
    private void showPopupAdDialog(PopupAd popupAd) {
        AdDialogFragment fragment = AdDialogFragment.newInstance(popupAd);
        if (fragment != null && getActivity() != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(fragment.getClass().getCanonicalName());
            if (prev != null) {
                ft.remove(prev);
            }
            if (fragment != null) {
                ft.add(fragment, fragment.getClass().getCanonicalName());
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Runs the delayed ad decision on the thread that constructs the fragment; it is kept apart
     * from handler, so onStop clears only this queue and onPause clears the view messages.
     */
    private Handler adHandler = new Handler();

    @Override
    public void onStop() {
        // Cancels the pending ad decision; if it has not run yet, nothing is stored and the next
        // onViewCreated checks again.
        super.onStop();
        if (adHandler != null)
            adHandler.removeCallbacksAndMessages(null);
    }
}
