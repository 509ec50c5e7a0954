/*
 * Drives a three-step flow for adding a device: find the device's access point, send it the home
 * Wi-Fi credentials through direct onboarding, then name the new device. Every change of step goes
 * through sendMessage, which posts a (step, status) message to a weak-referenced handler one
 * second later; updateStepStatus then redraws the panel and starts the next action. Child
 * fragments hand back choices through onActivityResult, and SDK callbacks for onboarding success,
 * login and a new roster item move the flow forward. Fields set in one step, such as the device
 * BSSID, Wi-Fi SSID and password, and the QR info, are read by later steps, so the steps run in
 * order.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.helper.CacheManager;
import cn.lorlemex.powerstrip.helper.DefaultAvatarManager;
import cn.lorlemex.powerstrip.helper.DeviceManager;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.helper.WifiAdmin;
import cn.lorlemex.powerstrip.listener.StatisticLoginSucceedListener;
import cn.lorlemex.powerstrip.ui.BaseFragment;
import cn.lorlemex.powerstrip.ui.activity.MainActivity;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.powerstrip.ui.widget.LimitClickOnClickListener;
import cn.lorlemex.powerstrip.ui.widget.ProcessDialogWrapper;
import cn.lorlemex.seaingapi.AlnetroApi;
import cn.lorlemex.utils.LinkusExceptionUtil;
import cn.lorlemex.utils.LogUtil;
import cn.lorlemex.utils.NetworkUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.StatisticsUtil;
import cn.lorlemex.utils.StringUtil;
import cn.lorlemex.utils.ToastUtil;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.DeviceQrInfo;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.OnBoardingListener;
import net.alnetro.linkus.sdk.listener.RosterItemsListener;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class DeviceAddFragment extends BaseFragment {
    /**
     * Preference file name that the final step uses to read the first-lead flag.
     */
    public static String SP_NAME = "config";
    public static final String KEY_FIRST_SHOW_LEAD = "firstShowLead";//首次引导
    /**
     * Step codes travel as Message.what. updateStepPannel uses them as 1-based positions in its
     * view-id array, so they must stay 1, 2 and 3.
     */
    private static final int MSG_STEP_1 = 1;// 第一步
    private static final int MSG_STEP_2 = 2;// 第二步
    private static final int MSG_STEP_3 = 3;// 第三步

    /**
     * Status codes travel as Message.arg1 next to a step code. DOING is used only for step 2,
     * while the onboarding call runs.
     */
    private static final int MSG_STATUS_START = 1;// 开始
    private static final int MSG_STATUS_DOING = 2;// 进行
    private static final int MSG_STATUS_OK = 3;// 完成

    /**
     * Request codes for the three child fragments. onActivityResult reads the result extras
     * according to which of these came back.
     */
    public static final int REQUEST_SELECT_DEVICE = 10;//搜索设备
    public static final int REQUEST_WIFI_ACCOUNT = 11;//选择wifi
    public static final int REQUEST_DEVICE_INIT = 12;//设备初始化

    /**
     * Last step passed to updateStepStatus. It decides which step panels respond to clicks. It is
     * static, so its value is shared by every instance of this fragment.
     */
    private static int mCurrStep;

    /**
     * Filled by onBoardingSuccess. Later it supplies the LID for the init screen, the cache key
     * cleared in updateStepStatus, and the default avatar.
     */
    private DeviceQrInfo mDeviceQrInfo;
    private WifiAdmin mWifiAdmin;
    /**
     * The Wi-Fi SSID and password the user chose in WifiConnectFragment. They are sent to the
     * device during onboarding in step 2.
     */
    private String mSSID;
    private String mPassword;
    private String mWifiBSSID;
    private String mWifiIP;
    /**
     * SSID and BSSID of the chosen device access point. They come either from the single scan hit
     * or from DeviceConnectFragment's result.
     */
    private String mDeviceSSID;
    /**
     * Access points that the scan helper recognized as devices. Step 1 fills it, and the scan
     * timer refills it on each tick.
     */
    private List<ScanResult> mDeviceList;
    private String mDeviceBSSID;
    /**
     * Name and picture returned by DeviceInitFragment. Step 3 shows them once it completes.
     */
    private String mNickName;
    private Bitmap portrait;

    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Progress dialog for step 2. It stays open from the onboarding start until subscription
     * succeeds, subscription fails, onboarding times out, or 90 seconds pass.
     */
    private ProcessDialogWrapper mPDWWifiConnect;
    private ProcessDialogWrapper mPDWConnectDevice;
    /**
     * Kept in a field so onDestroy can cancel a scan retry that is still running.
     */
    private CountDownTimer mScanTimer;

    /**
     * Holds the fragment only weakly, so delayed step messages do not keep it alive. A message
     * that arrives after the fragment is collected or detached is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<DeviceAddFragment> mFragment;

        public MyHandler(DeviceAddFragment fragment) {
            mFragment = new WeakReference<DeviceAddFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DeviceAddFragment fragment = mFragment.get();
            if (fragment != null) {
                if (!fragment.isDetached()) {
                    fragment.updateStepStatus(msg.what, msg.arg1);
                }
            }
        }
    }

    /**
     * Registers the SDK listeners before any step can need them and starts a Wi-Fi scan early.
     * Step 1 then runs one second later and reads the scan results.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticsUtil.onEvent(getContext(), "pv_device_add");
        ManagerFactory.getDeviceManager().addOnBoardingListener(mOnBoardingListener);
        ManagerFactory.getRosterManager().addRosterItemsListener(mRosterItemsListener);
        mWifiAdmin = new WifiAdmin(getContext());
        mWifiAdmin.openWifi();
        mWifiAdmin.startScan();
        mCurrStep = MSG_STEP_1;
        sendMessage(MSG_STEP_1, MSG_STATUS_START);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The step 1 panel lets the user re-pick a device until step 3 begins. This launch passes
        // no device list.
        findViewById(R.id.step1).setOnClickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                if (mCurrStep < MSG_STEP_3) {
                    startFragmentForResult(DeviceConnectFragment.class, REQUEST_SELECT_DEVICE);
                }
            }
        });
        findViewById(R.id.step2).setOnClickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                // The Wi-Fi panel opens only while step 2 is current. It reopens the picker with
                // the values chosen earlier.
                if (mCurrStep < MSG_STEP_3 && mCurrStep > MSG_STEP_1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("currSSID", mSSID);//此地方传递原始字符串
                    bundle.putString("currPassword", mPassword);//此地方传递原始字符串
                    startFragmentForResult(WifiConnectFragment.class, bundle, REQUEST_WIFI_ACCOUNT);
                }
            }
        });

        findViewById(R.id.step3).setOnClickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                // The naming panel opens only during step 3, with the same arguments that step 3
                // start sends.
                if (mCurrStep == MSG_STEP_3) {
                    Bundle bundle = new Bundle();
                    bundle.putString("defaultNickname", ResUtil.getString(R.string.brand)+mDeviceBSSID);
                    if (mDeviceQrInfo != null) {
                        bundle.putString("LID", mDeviceQrInfo.LID);
                    }
                    startFragmentForResult(DeviceInitFragment.class, bundle, REQUEST_DEVICE_INIT);
                }
            }
        });

        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.title_layout);
        titleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }
                ManagerFactory.getDeviceManager().stopOnBoarding();
                backPressed();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_add;
    }

    /**
     * 选择设备
     */
    private void selectDevice() {
        if (mDeviceList.size() > 1) {
            Bundle bundle = new Bundle();
            bundle.putInt("deviceNum", mDeviceList.size());
            // This cast only works when the list returned by alnetroApList is an ArrayList.
            // ScanResult is Parcelable, so the list can go into the Bundle.
            bundle.putParcelableArrayList("deviceList", (ArrayList<? extends Parcelable>) mDeviceList);
            startFragmentForResult(DeviceConnectFragment.class, bundle, REQUEST_SELECT_DEVICE);
        } else if (mDeviceList.size() == 1) {
            ScanResult sr = mDeviceList.get(0);
            mDeviceBSSID = sr.BSSID;
            mDeviceSSID = sr.SSID;
            sendMessage(MSG_STEP_1, MSG_STATUS_OK);
        } else {
            //没有扫描到设备
            if (getActivity() != null) {
                try {
                    // The dialog needs a live activity. An exception while showing it is ignored,
                    // and the step is left unfinished.
                    DialogUtil.showNoFindSocket(getActivity());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 更新状态
     */
    private void updateStepStatus(int step, int status) {
        // Runs on every step change once a device is known. It drops the cached device info under
        // LID + "MyDeviceInfo" and removes the LID from the running-request set, so the next
        // lookup asks again.
        if (mDeviceQrInfo != null) {//更新设备为查询最新详情
            try {
                CacheManager.removeObjectCache(mDeviceQrInfo.LID + "MyDeviceInfo");
                if (!TextUtils.isEmpty(mDeviceQrInfo.LID)) {
                    DeviceManager.runningGetDeviceInfo.remove(mDeviceQrInfo.LID);
                }
            } catch (Exception e) {
            }
        }
        // The step is recorded before drawing, so the panel click rules already follow the new
        // step.
        mCurrStep = step;
        updateStepPannel(step);
        if (step == MSG_STEP_1) {
            ImageView ivStep = (ImageView) findViewById(R.id.iv_step1);
            if (status == MSG_STATUS_START) {
                playAnim(ivStep, R.drawable.circle);
                findViewById(R.id.iv_arrow_right1).setVisibility(View.GONE);
                findViewById(R.id.tv_step1_info).setVisibility(View.VISIBLE);
                // The device list is only the access points picked out by AlnetroApi.alnetroApList
                // from the current sorted scan, so it depends on the scan started in onCreate.
                mDeviceList = AlnetroApi.alnetroApList(mWifiAdmin.getSortedWifiList());
                // An empty first scan starts a 30-second retry with one-second ticks, so at most
                // about 30 rescans happen. A tick that finds devices calls selectDevice and
                // cancels the timer, which stops onFinish from running too. If nothing is found by
                // the end, onFinish calls selectDevice on the empty list, and that shows the
                // not-found dialog.
                if (mDeviceList.size() == 0) {
                    mScanTimer = new CountDownTimer(1000 * 30, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (mDeviceList.size() <= 0) {
                                mWifiAdmin.startScan();
                                mDeviceList = AlnetroApi.alnetroApList(mWifiAdmin.getSortedWifiList());
                                if (mDeviceList.size() > 0) {
                                    selectDevice();
                                    this.cancel();
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                            selectDevice();
                        }
                    };
                    mScanTimer.start();
                } else {
                    selectDevice();
                }
            } else if (status == MSG_STATUS_OK) {
                // Step 1 is done. The info line shows the brand plus the device BSSID, and step 2
                // starts one second later.
                playAnim(ivStep, R.drawable.success);
                TextView tvStepInfo = (TextView) findViewById(R.id.tv_step1_info);
                if (!TextUtils.isEmpty(mDeviceBSSID)) {
                    tvStepInfo.setText(ResUtil.getString(R.string.brand)+mDeviceBSSID);
                }
                ImageView ivLine = (ImageView) findViewById(R.id.iv_step1_line);
                ivLine.setImageResource(R.mipmap.line_146);
                sendMessage(MSG_STEP_2, MSG_STATUS_START);
            }
        } else if (step == MSG_STEP_2) {
            ImageView ivStep = (ImageView) findViewById(R.id.iv_step2);
            if (status == MSG_STATUS_START) {
                playAnim(ivStep, R.drawable.circle);
                Bundle bundle = new Bundle();
                // The picker gets the phone's current SSID after StringUtil.megastrip with the
                // quote character, as a value for display.
                String currSSID = StringUtil.megastrip(mWifiAdmin.getSSID(), true, true, "\"");//参入为需要显示的字符串
                bundle.putString("currSSID", currSSID);
                startFragmentForResult(WifiConnectFragment.class, bundle, REQUEST_WIFI_ACCOUNT);
            } else if (status == MSG_STATUS_DOING) {
                playAnim(ivStep, R.drawable.circle);
                mPDWWifiConnect = DialogUtil.showWiFiConnectionProcess(getActivity(), null);
                // Closes the progress dialog after 90 seconds, whatever the onboarding state. This
                // task is not cancelled when onboarding ends earlier.
                AppApplication.runUiThread(new Runnable() {//如果要取消，将此task也取消
                    @Override
                    public void run() {
                        if (mPDWWifiConnect != null) {
                            try {
                                mPDWWifiConnect.dismissDialog();
                            } catch (Exception e) {
                            }
                        }
                    }
                }, 90000);
                // At 50 seconds (30000 + 20000 ms), if the phone has no network connection, the
                // dialog hint is changed to the Wi-Fi-lost text.
                AppApplication.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!NetworkUtil.isConnected(getContext()) && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mPDWWifiConnect != null) {
                                        mPDWWifiConnect.setCurrentHint(ResUtil.getString(R.string.wifi_lost));
                                    }
                                }
                            });
                        }
                    }
                }, 30000 + 20000);
                mWifiBSSID = StringUtil.megastrip(mWifiAdmin.getBSSID(), true, true, "\"");//此地方传递原始字符串,不要换成带TextUtils.isEmpty的
                mWifiIP = mWifiAdmin.getIPAddressStr();
                LogUtil.e("onboarding params: ssid:" + mSSID + ",bssid:" + mWifiBSSID + ",dssid:" + mDeviceSSID);
                // The device's own SSID is passed along with the home network's SSID, password and
                // BSSID. The result comes back through mOnBoardingListener.
                AlnetroApi.startDirectOnBoarding(getContext(), mSSID, mPassword, mWifiBSSID, mDeviceSSID);
            } else if (status == MSG_STATUS_OK) {
                // Reached from rosterItemAdded, which means the subscribed device now appears in
                // the roster. The chosen SSID is shown, and step 3 starts next.
                playAnim(ivStep, R.drawable.success);
                findViewById(R.id.iv_arrow_right2).setVisibility(View.GONE);
                TextView tvStepInfo = (TextView) findViewById(R.id.tv_step2_info);
                tvStepInfo.setVisibility(View.VISIBLE);
                tvStepInfo.setText(mSSID);
                ImageView ivLine = (ImageView) findViewById(R.id.iv_step2_line);
                ivLine.setImageResource(R.mipmap.line_146);
                sendMessage(MSG_STEP_3, MSG_STATUS_START);
            }
        } else if (step == MSG_STEP_3) {
            ImageView ivStep = (ImageView) findViewById(R.id.iv_step3);
            // Opens the naming screen with "brand + device BSSID" as the default name and, if
            // known, the device LID.
            if (status == MSG_STATUS_START) {
                playAnim(ivStep, R.drawable.circle);
                Bundle bundle = new Bundle();
                bundle.putString("defaultNickname", ResUtil.getString(R.string.brand)+mDeviceBSSID);
                if (mDeviceQrInfo != null) {
                    bundle.putString("LID", mDeviceQrInfo.LID);
                }
                startFragmentForResult(DeviceInitFragment.class, bundle, REQUEST_DEVICE_INIT);
            } else if (status == MSG_STATUS_OK) {
                playAnim(ivStep, R.drawable.success);
                ImageView ivLine = (ImageView) findViewById(R.id.iv_step3_line);
                ivLine.setImageResource(R.mipmap.line_146);
                ImageView iv_complete = (ImageView) findViewById(R.id.iv_complete);
                iv_complete.setImageResource(R.mipmap.complete_ok);
                findViewById(R.id.iv_arrow_right3).setVisibility(View.GONE);
                findViewById(R.id.ll_device_info).setVisibility(View.VISIBLE);
                TextView tvDeviceName = (TextView) findViewById(R.id.tv_device_name);
                tvDeviceName.setText(mNickName);
                SimpleDraweeView ivPortrait = (SimpleDraweeView) findViewById(R.id.sd_portrait1);
                // A portrait returned by DeviceInitFragment becomes a round placeholder image.
                // Without one, the default avatar for the device LID is used. Without either, the
                // view is left as it is.
                if (portrait != null) {
                    GenericDraweeHierarchy hierarchy = ivPortrait.getHierarchy();
                    hierarchy.setPlaceholderImage(new BitmapDrawable(portrait));
                    RoundingParams roundingParams = ivPortrait.getHierarchy().getRoundingParams();
                    roundingParams.setRoundAsCircle(true);
                    hierarchy.setRoundingParams(roundingParams);
                    ivPortrait.setHierarchy(hierarchy);
                } else if (mDeviceQrInfo != null) {
                    ivPortrait.setImageURI(DefaultAvatarManager.getDefaultAvatarUriByDevLID(mDeviceQrInfo.LID));
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.showAddDeviceSuccess(getActivity());//设备添加成功
                    }
                });
                // Opens MainActivity one second after the success dialog. While the first-lead
                // flag is true (its default when unset), "showLead" is also set to true first. The
                // flag itself is not changed here. If onStop runs within that second, the task is
                // removed and MainActivity is not started.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PreferenceManager.getInstance(AppApplication.getInstance(), SP_NAME).getSharedBoolean(KEY_FIRST_SHOW_LEAD, true)) {
                            PreferenceManager.getInstance(AppApplication.getInstance(), SP_NAME).putSharedBoolean("showLead", true);
                            startActivity(MainActivity.class);
                        } else {
                            startActivity(MainActivity.class);
                        }
                    }
                }, 1000);

            }
        }
    }

    /**
     * 更新进度条状态
     * updateStepPannel
     */
    private void updateStepPannel(int step) {
        int[] stepResId = new int[]{R.id.step1, R.id.step2, R.id.step3};
        for (int i = MSG_STEP_1; i <= MSG_STEP_3; i++) {
            LinearLayout llStep = (LinearLayout) findViewById(stepResId[i - 1]);
            if (i == step) {
                llStep.setBackgroundResource(R.drawable.step_panel);
            } else {
                llStep.setBackgroundColor(ResUtil.getColor(R.color.color_EFEFF0));
            }
        }
    }

    /**
     * animId must point to an animation drawable, otherwise the cast throws ClassCastException.
     * The start is posted to the view's queue, and the running check keeps a frame animation from
     * being restarted.
     */
    private void playAnim(ImageView iv, int animId) {
        if (iv != null) {
            iv.setBackgroundResource(animId);
            final AnimationDrawable animationDrawable = (AnimationDrawable) iv.getBackground();
            if (animationDrawable != null) {
                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!animationDrawable.isRunning()) {
                            animationDrawable.start();
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes any pending message for the same step before sending, so each step has at most one
     * message waiting. For example, a queued (2, DOING) is replaced by a (2, OK) sent within the
     * same second. Every step change is delayed by 1000 ms.
     */
    private void sendMessage(int step, int status) {
        Message msg = new Message();
        msg.what = step;
        msg.arg1 = status;

        mHandler.removeMessages(step);
        mHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * SDK onboarding callbacks. They switch to the activity's UI thread before touching dialogs,
     * so a live activity is required when they fire.
     */
    private OnBoardingListener mOnBoardingListener = new OnBoardingListener() {
        @Override
        public void onBoardingStatus(int status) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPDWWifiConnect != null) {
                    }
                }
            });
            LogUtil.e("onBoardingStatus:" + status);
        }

        @Override
        public void onBoardingSuccess(DeviceQrInfo deviceQrInfo) {
            mDeviceQrInfo = deviceQrInfo;
            if (!ManagerFactory.getConnectionManager().isLogin()) {
                ManagerFactory.getConnectionManager().addLoginSuccessListener(mLoginSuccessListener);
                AlnetroApi.login(PreferenceManager.getLocalUsername(), PreferenceManager.getLocalPassword());
            } else {
                doSubscribeDevice(deviceQrInfo);
            }
        }

        @Override
        public void onBoardingTimeout() {
            LogUtil.e("onBoarding Timeout");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPDWWifiConnect != null) {
                        mPDWWifiConnect.dismissDialog();
                    }
                    DialogUtil.showNoFindSocket(getActivity());
                }
            });
            StatisticsUtil.onEvent(getContext(), "device_onboarding_failed");
        }
    };

    /**
     * 订阅设备
     */
    private void doSubscribeDevice(final DeviceQrInfo deviceQrInfo) {
        // Subscription runs on the UI thread because this can be reached from the login listener's
        // callback, which must not update the UI itself. After a LinkusException the dialog is
        // closed, the error is shown and the "succeed" event is not recorded.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ManagerFactory.getDeviceManager().subscribeDevice(deviceQrInfo);
                } catch (LinkusException e) {
                    //本身linkus发起的线程，超时异常连接不上
                    StatisticsUtil.onEvent(getContext(), "device_connect_failed");
                    e.printStackTrace();
                    if (mPDWWifiConnect != null) {
                        mPDWWifiConnect.dismissDialog();
                    }
                    ToastUtil.shortToast(getContext(), LinkusExceptionUtil.getErrMsg(e));
                    return;
                }
                StatisticsUtil.onEvent(getContext(), "device_connect_succeed");
                if (mPDWWifiConnect != null) {
                    mPDWWifiConnect.finish(true);
                    mPDWWifiConnect.dismissDialog();
                }
            }
        });
    }

    /**
     * One-shot listener. It subscribes with the stored QR info and then unregisters itself, so a
     * later login does not subscribe again.
     */
    private SuccessListener mLoginSuccessListener = new StatisticLoginSucceedListener<String>(getContext()) {
        @Override
        public void afterStatics(String result) {// 不可在此方法中直接进行更新ui
            if (mDeviceQrInfo != null) {
                doSubscribeDevice(mDeviceQrInfo);
            }
            ManagerFactory.getConnectionManager().removeLoginSuccessListener(this);
        }
    };

    /**
     * Only rosterItemAdded is used. A new roster item is taken as the device joining, and it
     * completes step 2. The other callbacks are left empty.
     */
    private RosterItemsListener mRosterItemsListener = new RosterItemsListener() {

        @Override
        public void rosterItemAdded(ArrayList<RosterItem> arrayList) {
            sendMessage(MSG_STEP_2, MSG_STATUS_OK);
        }

        @Override
        public void rosterItemUpdated(ArrayList<RosterItem> arrayList) {

        }

        @Override
        public void rosterItemRemoved(ArrayList<RosterItem> arrayList) {

        }

        @Override
        public void presenceChange(RosterItem rosterItem) {

        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A cancelled child screen leaves the step unchanged, and the
        // user can reopen it from its panel. The code reads the extras without a null check, so an
        // OK result must carry them.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_DEVICE) {
                mDeviceBSSID = data.getExtras().getString("BSSID");
                mDeviceSSID = data.getExtras().getString("SSID");
                sendMessage(MSG_STEP_1, MSG_STATUS_OK);
            } else if (requestCode == REQUEST_WIFI_ACCOUNT) {
                mSSID = data.getExtras().getString("SSID");
                mPassword = data.getExtras().getString("password");
                sendMessage(MSG_STEP_2, MSG_STATUS_DOING);
            } else if (requestCode == REQUEST_DEVICE_INIT) {
                mNickName = data.getExtras().getString("nickname");
                // The portrait may be null. Step 3 then falls back to the default avatar.
                portrait = (Bitmap) data.getParcelableExtra("portrait");
                sendMessage(MSG_STEP_3, MSG_STATUS_OK);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears every queued step message and delayed task when the fragment stops, including the
        // pending MainActivity launch.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters all three SDK listeners. Removing the login listener here covers a login
        // that never succeeded. The scan timer is cancelled so its ticks stop touching this
        // fragment.
        ManagerFactory.getDeviceManager().removeOnBoardingListener(mOnBoardingListener);
        ManagerFactory.getRosterManager().removeRosterItemsListener(mRosterItemsListener);
        ManagerFactory.getConnectionManager().removeLoginSuccessListener(mLoginSuccessListener);
        if (mScanTimer != null) {
            mScanTimer.cancel();
        }
    }

}
