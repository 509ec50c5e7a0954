/*
 * Shows and controls the settings screen for one device. It takes a RosterItem from the arguments
 * and fills in the name and avatar. It then loads a MyDeviceInfo from the memory cache, from
 * DeviceManager, or from a FindDevInfoEvent when a fetch for the same device is already running.
 * refreshView pushes that info into the views and starts a firmware-update check and an
 * authorised-user lookup. User actions first pass onClick's login and device checks, and most then
 * add online and permission checks before calling DeviceManager. Two SDK listeners registered in
 * onViewCreated carry firmware download progress and device config changes onto the UI thread, and
 * onDestroy removes both and unregisters from EventBus.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.CancelledAuthEvent;
import cn.lorlemex.powerstrip.event.FindDevInfoEvent;
import cn.lorlemex.powerstrip.helper.CacheManager;
import cn.lorlemex.powerstrip.helper.DefaultAvatarManager;
import cn.lorlemex.powerstrip.helper.DeviceManager;
import cn.lorlemex.powerstrip.helper.LoginManager;
import cn.lorlemex.powerstrip.model.GetWiFiNameResult;
import cn.lorlemex.powerstrip.model.MyDeviceInfo;
import cn.lorlemex.powerstrip.ui.BaseFragment;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.utils.LogUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.ToastUtil;

import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.AuthedUser;
import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.DownloadResponse;
import net.alnetro.linkus.sdk.cwmprpc.Inform;
import net.alnetro.linkus.sdk.listener.DeviceFirmwareUpdateListener;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.json.JSONObject;

/**
 * Serves as the click listener for every row wired in setListeners. While an update is offered,
 * the version row's listener is swapped for an anonymous one, and it is set back to this fragment
 * once an update reports completion.
 */
public class DeviceManagerFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The argument stored under this key must be a Serializable RosterItem. If it is missing,
     * getBundleData only shows a toast and leaves mDevice null.
     */
    public static final String BUNDLE_KEY_ROSTER_ITEM = "mDevice";
    /**
     * Request codes that onActivityResult uses to tell the device-info screen's result from the
     * permission screen's result.
     */
    private static final int REQUEST_CODE_DEVICE_INFO = 10001;
    private static final int REQUEST_CODE_DEVICE_AUTH = 10002;

    private CommonTitleBar mTitleBar;
    private SimpleDraweeView mSDDevicePortrait;
    private TextView mTVDeviceName;
    private TextView mTVDeviceSerialNumber;
    private TextView mTVAuthManager;
    private SwitchCompat mSwitchNightMode;
    private TextView mTVMacAdress;
    private TextView mTVWifiName;
    private ImageView mIVUpdateFlag;
    private TextView mTVDeviceVersion;
    private TextView mTvHint;
    private ProgressBar mPbDeviceVersion;
    private LinearLayout mLLVersionUpdate;
    /**
     * Shared by every load path, the switch listener and both SDK listeners. refreshView and
     * updateUI dereference it and its mDeviceInfo without checking, so they must only run once
     * both are set.
     */
    private MyDeviceInfo mMyDeviceInfo;
    private Dialog mLoadingDialog;
    /**
     * Kept so onDestroy can cancel an update check that is still running.
     */
    private AsyncTask asyncTaskCheckFirmwareUpdate;
    private AsyncTask asyncTaskGetDeviceInfo;
    /**
     * The device passed in the arguments. While it is null, onClick, checkDevice and both event
     * handlers stop early.
     */
    private RosterItem mDevice;
    /**
     * Created at most once, thanks to the null guard in setXmppListeners, and removed in
     * onDestroy.
     */
    private SuccessListener<CwmprpcIQ> cwmprpcIQSuccessListener;
    /**
     * Resolved once, when the fragment instance is constructed, and used wherever the roster name
     * is empty.
     */
    private final String DEFAULT_DEVICE_NAME = ResUtil.getString(R.string.default_device_name);
    public final String TOAST_ONLY_READ = ResUtil.getString(R.string.toast_only_read);
    public final String TOAST_NO_OWNER = ResUtil.getString(R.string.not_owner);
    private DeviceFirmwareUpdateListener firmwareUpdateListener;
    /**
     * True only between onStart and onStop. Many toasts check it so they are not shown while the
     * screen is hidden.
     */
    private boolean canShowToast = true;
    /**
     * Set to the chosen update's version when the update row is clicked. It is shown and written
     * into mDeviceInfo when the firmware listener reports status 0.
     */
    private String updateVersion;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_manager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so both onEventMainThread handlers
        // receive events for the fragment's whole life. Greenrobot EventBus calls methods named
        // onEventMainThread on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        canShowToast = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        canShowToast = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removing the SDK listeners and cancelling the update check stops their callbacks from
        // reaching this fragment's views after destruction.
        if (cwmprpcIQSuccessListener != null) {
            ManagerFactory.getDeviceManager().removeCwmprpcIQListener(cwmprpcIQSuccessListener);
        }
        if (asyncTaskCheckFirmwareUpdate != null) {
            asyncTaskCheckFirmwareUpdate.cancel(true);
        }
        if (asyncTaskGetDeviceInfo != null) {

        }
        if (firmwareUpdateListener != null) {
            ManagerFactory.getDeviceManager().removeFirmwarUpdateListener(firmwareUpdateListener);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView has to run first because every later step touches the views. getBundleData also
        // sets mDevice, which the listener callbacks compare against.
        findView();
        setListeners();
        getBundleData();
        setXmppListeners();
        addFirmwareUpdateListener();
    }

    private void findView() {
        mTitleBar = (CommonTitleBar) findViewById(R.id.tb_device_manager);
        mSDDevicePortrait = (SimpleDraweeView) findViewById(R.id.sd_device_portrait);
        mTVDeviceName = (TextView) findViewById(R.id.tv_device_name);
        mTVDeviceSerialNumber = (TextView) findViewById(R.id.tv_serial_number);
        mTVAuthManager = (TextView) findViewById(R.id.tv_device_auth);
        mSwitchNightMode = (SwitchCompat) findViewById(R.id.switch_device_night_mode);
        mTVMacAdress = (TextView) findViewById(R.id.tv_device_mac_address);
        mTVWifiName = (TextView) findViewById(R.id.tv_device_wifi_name);
        mIVUpdateFlag = (ImageView) findViewById(R.id.iv_update_flag);
        mTVDeviceVersion = (TextView) findViewById(R.id.tv_device_version);
        mTvHint = (TextView) findViewById(R.id.tv_hint);
        mPbDeviceVersion = (ProgressBar) findViewById(R.id.pb_device_version);
        // Download progress is drawn on a 0–100 scale, and a completed update sets it to 100.
        mPbDeviceVersion.setMax(100);
        mLLVersionUpdate = (LinearLayout) findViewById(R.id.rl_device_version_update);
    }

    private void setListeners() {
        findViewById(R.id.rl_device_info).setOnClickListener(this);//设备信息
        findViewById(R.id.rl_device_auth_manager).setOnClickListener(this);//权限管理
        // Clicks on the switch reach onClick, which does nothing for this id. The real handling is
        // in the checked-change listener below.
        mSwitchNightMode.setOnClickListener(this);//夜光模式,切换
        findViewById(R.id.rl_device_mac_address).setOnClickListener(this);//Mac地址,点击无反应
        findViewById(R.id.rl_device_wifi).setOnClickListener(this);//连接的wifi,点击无反应
        mLLVersionUpdate.setOnClickListener(this);//设备版本
        findViewById(R.id.rl_del_device).setOnClickListener(this);//删除设备
        findViewById(R.id.rl_restart_device).setOnClickListener(this);//重新启动设备
        findViewById(R.id.rl_reset_device).setOnClickListener(this);//重置设备

        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });
        // Runs on user toggles and on programmatic setChecked calls. Each failed check flips the
        // switch back to undo the change. CompoundButton does not re-notify listeners while it is
        // already broadcasting, so these reverts do not run this listener again.
        mSwitchNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (LoginManager.checkIsLogin() != LoginManager.LoginState.LOGIN) {//没有登录
                    mSwitchNightMode.setChecked(mSwitchNightMode.isChecked() ? false : true);
                    return;
                }
                if (!checkDevice()) {//检查设备
                    mSwitchNightMode.setChecked(mSwitchNightMode.isChecked() ? false : true);
                    return;
                }
                // A read-only authorisation may view the switch but not change it.
                if (mDevice.isAuthRead()) {
                    mSwitchNightMode.setChecked(mSwitchNightMode.isChecked() ? false : true);
                    ToastUtil.shortToast(R.string.toast_only_read);
                    return;
                }
                if (mMyDeviceInfo == null || mMyDeviceInfo.mDeviceInfo == null) {
                    mSwitchNightMode.setChecked(mSwitchNightMode.isChecked() ? false : true);
                    ToastUtil.shortToast(R.string.no_find_device_info);
                    return;
                }
                // A command is sent only when the new state differs from the stored mode.
                // Programmatic setChecked calls that match the stored mode end here.
                if (isChecked != mMyDeviceInfo.isNightMode()) {//夜光模式发生变化
                    // String.compareTo compares lexicographically. For example,
                    // "BSPS002-V1.0.1.0020" has the prefix and sorts below "BSPS002-V1.0.1.0034",
                    // so it is blocked. "BSPS002-V1.0.2.0001" lacks the prefix, so it is allowed.
                    if (!TextUtils.isEmpty(mMyDeviceInfo.mDeviceInfo.firmwareversion) && mMyDeviceInfo.mDeviceInfo.firmwareversion.startsWith("BSPS002-V1.0.1") && mMyDeviceInfo.mDeviceInfo.firmwareversion.compareTo("BSPS002-V1.0.1.0034") < 0) {
                        ToastUtil.shortToast(ResUtil.getString(R.string.version_too_low_hint));
                        mSwitchNightMode.setChecked(mSwitchNightMode.isChecked() ? false : true);
                    } else {
                        changeNightMode();
                    }
                }
            }
        });
    }

    private void getBundleData() {
        // Without arguments, or without a device in them, the method returns before any loading,
        // leaving only empty views.
        if (getArguments() == null) {
            if (canShowToast)
                ToastUtil.shortToast(ResUtil.getString(R.string.choose_device));
            return;
        }
        mDevice = (RosterItem) getArguments().getSerializable(BUNDLE_KEY_ROSTER_ITEM);
        if (mDevice == null) {
            if (canShowToast)
                ToastUtil.shortToast(ResUtil.getString(R.string.choose_device));
            return;
        }

        if (TextUtils.isEmpty(mDevice.name))
            mTVDeviceName.setText(DEFAULT_DEVICE_NAME);
        else
            mTVDeviceName.setText(mDevice.name);
        // With no avatar URL, a default avatar is chosen from the device LID.
        if (TextUtils.isEmpty(mDevice.avatarUrl)) {
            mSDDevicePortrait.setImageURI(DefaultAvatarManager.getDefaultAvatarUriByDevLID(mDevice.LID));
        } else
            mSDDevicePortrait.setImageURI(Uri.parse(mDevice.avatarUrl));
        // This dialog is dismissed later by refreshView or by one of the failure paths.
        mLoadingDialog = DialogUtil.getMengLoadingDialog(getActivity());

        // The cache key is the LID followed by "MyDeviceInfo". For example, LID "abc" gives
        // "abcMyDeviceInfo", the same key the firmware code removes after an update.
        mMyDeviceInfo = (MyDeviceInfo) CacheManager.getObjectFromMemCache(mDevice.LID + "MyDeviceInfo");
        if (mMyDeviceInfo != null) {
            // On the cached path, the WiFi name and night mode are fetched from the device again
            // and overwrite the cached values.
            if (mMyDeviceInfo.getRosterItem() != null) {
                if (!TextUtils.isEmpty(mMyDeviceInfo.getRosterItem().avatarUrl)) {
                    mSDDevicePortrait.setImageURI(Uri.parse(mMyDeviceInfo.getRosterItem().avatarUrl));
                }
                // Stays null when the cached info has no mDeviceInfo, and is passed to
                // DeviceManager in that state.
                String firmwareversion = null;
                if (mMyDeviceInfo.mDeviceInfo != null) {
                    firmwareversion = mMyDeviceInfo.mDeviceInfo.firmwareversion;
                }
                DeviceManager.getWiFiNameAndNightMode(mMyDeviceInfo.getRosterItem().LID, firmwareversion, new DeviceManager.OnResultListener<GetWiFiNameResult>() {
                    @Override
                    public void onSuccess(GetWiFiNameResult result) {
                        if (result != null) {
                            try {
                                // An empty WiFi name clears both the stored SSID and the label, so
                                // the stored value and the label stay in agreement.
                                if (TextUtils.isEmpty(result.getWifiName())) {
                                    if (mMyDeviceInfo != null && mMyDeviceInfo.mDeviceInfo != null)
                                        mMyDeviceInfo.mDeviceInfo.connect_wifi_ssid = "";
                                    if (mTVWifiName != null) {
                                        mTVWifiName.setText("");
                                    }
                                } else {
                                    if (mMyDeviceInfo != null && mMyDeviceInfo.mDeviceInfo != null) {
                                        mMyDeviceInfo.mDeviceInfo.connect_wifi_ssid = result.getWifiName();
                                        if (mTVWifiName != null) {
                                            mTVWifiName.setText(mMyDeviceInfo.mDeviceInfo.connect_wifi_ssid);
                                        }
                                    }
                                }

                                // A night mode of -1 leaves both the stored mode and the switch
                                // unchanged. Otherwise mNightMode is set before setChecked, and
                                // the switch listener compares against isNightMode().
                                if (result.getmNightMode() != -1) {
                                    if (result.isNightMode()) {
                                        mMyDeviceInfo.mNightMode = MyDeviceInfo.MODE_OPEN;
                                        mSwitchNightMode.setChecked(true);
                                    } else {
                                        mMyDeviceInfo.mNightMode = MyDeviceInfo.MODE_CLOSE;
                                        mSwitchNightMode.setChecked(false);
                                    }
                                }
                            } catch (Exception e) {

                            }
                        } else {
                            if (mMyDeviceInfo != null && mMyDeviceInfo.mDeviceInfo != null) {
                                mMyDeviceInfo.mDeviceInfo.connect_wifi_ssid = "";
                            }
                            if (mTVWifiName != null) {
                                mTVWifiName.setText("");
                            }
                        }
                    }

                    @Override
                    public void onFailure(LinkusException e) {

                    }
                });
            }
            // Runs at once with the cached data rather than waiting for the WiFi callback, which
            // later overwrites the WiFi label and switch.
            refreshView();
        } else {
            // When nothing is cached and the device is unavailable, no fetch starts. The screen
            // keeps only the name and avatar.
            if (!DeviceManager.isAvailable(mDevice.LID)) {
                if (canShowToast)
                    ToastUtil.shortToast(ResUtil.getString(R.string.device_offline));
                return;
            }
            //去获取设备信息
            if (DeviceManager.runningGetDeviceInfo.contains(getCurrentDeviceLID())) {
                LogUtil.d("mMyDeviceInfo--" + "等待Event" + getCurrentDeviceLID());
            } else {
                asyncTaskGetDeviceInfo = DeviceManager.getDeviceInfo(mDevice.LID, new DeviceManager.OnResultListener<MyDeviceInfo>() {
                    @Override
                    public void onSuccess(MyDeviceInfo result) {
                        LogUtil.d("mMyDeviceInfo--" + "OnResultListener");
                        try {
                            mLoadingDialog.dismiss();
                        } catch (Exception e) {
                        }

                        if (result == null) {
                            if (canShowToast)
                                ToastUtil.shortToast(R.string.get_device_info_failure);
                            if (mLoadingDialog != null) {
                                try {
                                    mLoadingDialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            mMyDeviceInfo = result;
                            // The roster item is attached so that changeDeviceInfo, which requires
                            // getRosterItem() to be non-null, can open the info screen.
                            mMyDeviceInfo.setRosterItem(mDevice);

                            refreshView();
                        }
                    }

                    @Override
                    public void onFailure(LinkusException e) {
                        e.printStackTrace();
                        LogUtil.d("mMyDeviceInfo--" + "OnResultListener");
                        if (canShowToast)
                            ToastUtil.shortToast(R.string.get_device_info_failure);
                        if (mLoadingDialog != null) {
                            try {
                                mLoadingDialog.dismiss();
                            } catch (Exception e1) {
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Listens for firmware download responses from every device and keeps only those for this
     * fragment's device.
     */
    private void addFirmwareUpdateListener() {
        firmwareUpdateListener = new DeviceFirmwareUpdateListener() {
            @Override
            public void onResponse(final String deviceLID, final DownloadResponse downloadResponse) {
                LogUtil.e("onResponse" + "{" + deviceLID + "," + downloadResponse.progress + ",--" + downloadResponse.status);
                // The response handling touches views, so it is posted to the UI thread.
                AppApplication.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Responses whose LID differs from getCurrentDeviceLID() are ignored, and
                        // so is any response that arrives while no device is set, since then the
                        // current LID is "".
                        if (downloadResponse != null && deviceLID != null && deviceLID.equals(getCurrentDeviceLID())) {
                            // Status 9800 re-enables the update row and shows a failure toast.
                            // Status 0 means the update finished. Any other status falls into the
                            // progress branch.
                            if (downloadResponse.status == 9800) {
                                ToastUtil.shortToast(ResUtil.getString(R.string.firmware_update_failure));
                                mLLVersionUpdate.setEnabled(true);
                            } else if (downloadResponse.status == 0) {//更新完毕
                                mPbDeviceVersion.setVisibility(View.INVISIBLE);
                                mTVDeviceVersion.setVisibility(View.VISIBLE);
                                mTVDeviceVersion.setText(updateVersion);
                                mPbDeviceVersion.setProgress(100);
                                try {
                                    if (mMyDeviceInfo != null && mMyDeviceInfo.mDeviceInfo != null)
                                        mMyDeviceInfo.mDeviceInfo.firmwareversion = updateVersion;
                                    // Removing the cached info makes the next opening of this
                                    // screen fetch the info again instead of showing the old
                                    // firmware version.
                                    CacheManager.removeObjectCache(deviceLID + "MyDeviceInfo");
                                } catch (Exception e) {
                                }
                                mIVUpdateFlag.setVisibility(View.INVISIBLE);
                                ToastUtil.shortToast(ResUtil.getString(R.string.firmware_update_success));
                                mLLVersionUpdate.setEnabled(true);
                                // This puts the fragment back as the row's listener in place of
                                // the anonymous update listener, so later clicks reach the version
                                // case in onClick.
                                mLLVersionUpdate.setOnClickListener(DeviceManagerFragment.this);
                            } else {//在更新中
                                mPbDeviceVersion.setVisibility(View.VISIBLE);
                                mTVDeviceVersion.setVisibility(View.INVISIBLE);
                                // Any status other than 9800 or 0 is treated as progress. The
                                // version text is hidden and the bar shows the reported value.
                                mPbDeviceVersion.setProgress(downloadResponse.progress);
                            }
                        }
                    }
                });
            }
        };
        ManagerFactory.getDeviceManager().addFirmwareUpdateListener(firmwareUpdateListener);
    }

    private void setXmppListeners() {
        // The null guard keeps a second onViewCreated from registering a second listener.
        if (cwmprpcIQSuccessListener == null) {
            cwmprpcIQSuccessListener = new SuccessListener<CwmprpcIQ>() {
                @Override
                public void onSuccess(CwmprpcIQ response) {
                    if (mDevice != null && response != null) {
                        final Inform inform = response.inform;
                        // Only informs that carry a config-change map and whose sender contains
                        // this device's LID are handled.
                        if (inform != null && inform.configChangedList != null && !TextUtils.isEmpty(response.getFrom()) && response.getFrom().contains(mDevice.LID)) {
                            AppApplication.runUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (inform.configChangedList.containsKey("Device.SmartPlug.Socket.1.Switch")) {

                                    }
                                    if (inform.configChangedList.containsKey("Device.DeviceInfo.NightMode")) {//夜光模式~
                                        // The value is parsed as JSON and only its "mode" integer
                                        // is read. For example, {"mode":0} closes night mode and
                                        // {"mode":1} opens it, as does any non-zero value. A parse
                                        // failure only prints the stack trace.
                                        String nightModeJSON = inform.configChangedList.get("Device.DeviceInfo.NightMode");
                                        if (nightModeJSON != null) {
                                            try {
                                                JSONObject mJsonObject = new JSONObject(nightModeJSON);
                                                int mNightMode = mJsonObject.getInt("mode");
                                                if (mNightMode == 0) {
                                                    mMyDeviceInfo.mNightMode = MyDeviceInfo.MODE_CLOSE;
                                                    mSwitchNightMode.setChecked(false);
                                                } else {
                                                    mMyDeviceInfo.mNightMode = MyDeviceInfo.MODE_OPEN;
                                                    mSwitchNightMode.setChecked(true);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });

                        }
                    }
                }
            };
            ManagerFactory.getDeviceManager().addCwmprpcIQListener(cwmprpcIQSuccessListener);
        }
    }

    /**
     * Requires mMyDeviceInfo and its mDeviceInfo to be non-null, because both updateUI and
     * checkDeviceFirmwareUpdate dereference them.
     */
    private void refreshView() {
        updateUI(mMyDeviceInfo);
        checkDeviceFirmwareUpdate(mMyDeviceInfo.mDeviceInfo);
        if (mLoadingDialog != null) {
            try {
                mLoadingDialog.dismiss();
            } catch (Exception e) {
            }
        }
        // getCurrentDeviceLID() returns "" without a device, which skips the authorised-user
        // lookup.
        if (!TextUtils.isEmpty(getCurrentDeviceLID()))
            DeviceManager.getAuthedUsers(getCurrentDeviceLID(), new DeviceManager.OnResultListener<List<AuthedUser>>() {
                @Override
                public void onSuccess(List<AuthedUser> result) {
                    // A null or empty list shows the "no users added" hint, and any non-empty list
                    // clears the label.
                    if (result == null || result.size() == 0) {
                        mTVAuthManager.setText(ResUtil.getString(R.string.device_auth_no_added));
                    } else
                        mTVAuthManager.setText("");
                }

                @Override
                public void onFailure(LinkusException e) {

                }
            }, true);
    }


    private void checkDeviceFirmwareUpdate(DeviceInfo deviceInfo) {
        // The numeric device type becomes a String through "" + concatenation. For example,
        // devicetype 2 is sent as "2".
        asyncTaskCheckFirmwareUpdate = DeviceManager.checkDeviceFirmwareUpdate("" + mDevice.devicetype, deviceInfo.firmwareversion, new DeviceManager.OnResultListener<ArrayList<FirmwareUpdateInfo>>() {
            @Override
            public void onSuccess(final ArrayList<FirmwareUpdateInfo> result) {
                // A null or empty list means no update is offered. The flag stays hidden and the
                // row keeps this fragment as its listener.
                if (result == null || result.size() == 0) {//已是最新
                    return;
                }
                mIVUpdateFlag.setVisibility(View.VISIBLE);
                // Replaces the row's click listener for as long as the offered update applies. The
                // listener keeps the result list from this check.
                mLLVersionUpdate.setOnClickListener(new View.OnClickListener() {
                    FirmwareUpdateInfo firmwareUpdateInfo = null;
                    FirmwareUpdateInfo secondFirmwareUpdateInfo = null;

                    @Override
                    public void onClick(View v) {
                        if (LoginManager.checkIsLogin() != LoginManager.LoginState.LOGIN) {
                            return;
                        }
                        if (!checkDevice())
                            return;
                        // Authorisation level 3 is treated as read-only and cannot start an
                        // update.
                        if (mDevice.auth == 3) {//只读不能修改
                            ToastUtil.shortToast(R.string.toast_only_read);
                            return;
                        }
                        // The first entry is always used. The second is added only when the list
                        // has at least two entries, so with one entry secondFirmwareUpdateInfo
                        // stays null.
                        firmwareUpdateInfo = result.get(0);
                        updateVersion = firmwareUpdateInfo.version;
                        if (result.size() >= 2) {
                            secondFirmwareUpdateInfo = result.get(1);
                        }
                        boolean started = DeviceManager.startFirmwareUpdate(mDevice.LID, firmwareUpdateInfo, secondFirmwareUpdateInfo);


                        // On a successful start, the cached info is dropped and the row is
                        // disabled until the firmware listener reports status 0 or 9800.
                        if (started) {
                            try {
                                CacheManager.removeObjectCache(mDevice.LID + "MyDeviceInfo");
                            } catch (Exception e) {
                            }
                            ToastUtil.shortToast(R.string.device_version_start_updating);
                            mLLVersionUpdate.setEnabled(false);
                            mTVDeviceVersion.setVisibility(View.INVISIBLE);
                            mPbDeviceVersion.setVisibility(View.VISIBLE);
                            mPbDeviceVersion.setProgress(0);
                        } else {
                            ToastUtil.shortToast(R.string.device_version_start_updating_failure);
                            mLLVersionUpdate.setEnabled(true);
                        }
                    }
                });
            }

            @Override
            public void onFailure(LinkusException e) {
                if (canShowToast) {
                }
            }
        });
    }

    /**
     * Normalises the stored mode. Open stays open, and any other value, including an unset one,
     * becomes MODE_CLOSE. The switch then shows the result.
     */
    private void updateUI(MyDeviceInfo myDeviceInfo) {
        DeviceInfo result = myDeviceInfo.mDeviceInfo;
        if (mMyDeviceInfo.isNightMode()) {
            mMyDeviceInfo.mNightMode = MyDeviceInfo.MODE_OPEN;
            mSwitchNightMode.setChecked(true);
        } else if (MyDeviceInfo.MODE_CLOSE == myDeviceInfo.mNightMode) {
            mMyDeviceInfo.mNightMode = MyDeviceInfo.MODE_CLOSE;
            mSwitchNightMode.setChecked(false);
        } else {
            mMyDeviceInfo.mNightMode = MyDeviceInfo.MODE_CLOSE;
            mSwitchNightMode.setChecked(false);
        }

        mTVMacAdress.setText(result.mac_address);
        mTVDeviceVersion.setText(result.firmwareversion);

        mTVDeviceSerialNumber.setText(ResUtil.getString(R.string.device_serial_number_def) + result.serialnumber);
        // The WiFi label shows the SSID only while DeviceManager reports the device available, and
        // otherwise shows the offline text.
        if (DeviceManager.isAvailable(mDevice.LID))
            mTVWifiName.setText(result.connect_wifi_ssid);
        else
            mTVWifiName.setText(R.string.device_offline);

        LogUtil.d("DeviceInfo:firmwareversion=" + result.firmwareversion + ",mac_address=" + result.mac_address + ",manufacturer=" + result.manufacturer
                + ",modelname=" + result.modelname + ",serialnumber=" + result.serialnumber + ",upgradeProgress=" + result.upgradeProgress
                + ",upgradeStatus = " + result.upgradeStatus + ",modelname = " + result.modelname);
    }

    @Override
    public void onClick(View v) {
        // Every click first requires a logged-in user and a device from the arguments. Rows that
        // need the device to be online or need permissions check that further down.
        if (LoginManager.checkIsLogin() != LoginManager.LoginState.LOGIN) {//没有登录
            return;
        }
        if (mDevice == null) {
            ToastUtil.shortToast(R.string.choose_device);
            return;
        }
        switch (v.getId()) {
            case R.id.rl_device_info://设备信息
                changeDeviceInfo();
                break;
            case R.id.rl_device_auth_manager://权限管理
                // Any authorisation level other than 1 is refused with the not-owner toast.
                if (mDevice != null && mDevice.auth != 1) {
                    ToastUtil.shortToast(TOAST_NO_OWNER);//不是所有
                    break;
                }
                Bundle bundle = new Bundle();
                // The permission screen receives both the loaded info, which may still be null,
                // and the roster item.
                bundle.putSerializable(DeviceAuthFragment.BUNDLE_KEY_MY_DEVICE_INFO, mMyDeviceInfo);
                bundle.putSerializable(DeviceAuthFragment.BUNDLE_KEY_ROSTER_ITEM, mDevice);
                startFragmentForResult(DeviceAuthFragment.class, bundle, REQUEST_CODE_DEVICE_AUTH);
                break;
            case R.id.switch_device_night_mode://夜光模式,切换
                break;
            case R.id.rl_device_mac_address://Mac地址,点击无反应
                break;
            case R.id.rl_device_wifi://连接的wifi,点击无反应
                break;
            // Reached only while this fragment is the row's listener, which means no update was
            // offered or an update has already finished.
            case R.id.rl_device_version_update:
                //检查更新
                if (mMyDeviceInfo == null) {
                    ToastUtil.shortToast(R.string.no_find_device_info);
                    return;
                }
                if (mMyDeviceInfo.mDeviceInfo == null) {
                    ToastUtil.shortToast(R.string.no_find_device_info);
                    return;
                }

                ToastUtil.shortToast(ResUtil.getString(R.string.has_been_the_latest_version));
                break;
            case R.id.rl_del_device://删除设备
                delDevice();
                break;
            case R.id.rl_restart_device://重新启动设备
                restartDevice();
                break;
            case R.id.rl_reset_device://重置设备
                resetDevice();
                break;
        }
    }

    private void changeDeviceInfo() {
        // The info screen needs loaded info with a roster item attached. The fetch and event paths
        // attach one, but the cached path relies on the cached object.
        if (mMyDeviceInfo == null || mMyDeviceInfo.getRosterItem() == null) {
            ToastUtil.shortToast(R.string.no_find_device_info);
            return;
        }
        Bundle mBundle = new Bundle();
        mBundle.putSerializable(DeviceInfoFragment.KEY_DEVICE_INFO, mMyDeviceInfo);
        startFragmentForResult(DeviceInfoFragment.class, mBundle, REQUEST_CODE_DEVICE_INFO);
    }

    /**
     * Sends the switch's current state to the device. On success it records the new mode. On
     * failure it flips the switch back. This runs from inside the switch listener, so the flip
     * does not call the listener again.
     */
    private void changeNightMode() {
        try {
            boolean result = DeviceManager.closeOrOpenNightMode(mDevice.LID, mSwitchNightMode.isChecked());
            if (result) {
                if (mSwitchNightMode.isChecked()) {

                    if (canShowToast) {
                        ToastUtil.shortToast(R.string.open_night_mode_success);
                    }

                    // The hint dialog appears only when this fragment is the application's top
                    // fragment and a top activity exists, so it is not shown over another screen.
                    if (AppApplication.mTaskTopFragment != null && AppApplication.mTaskTopFragment.equals(this) && AppApplication.mTaskTopActivity != null) {
                        DialogUtil.showTextAndConfirmDialog(getActivity(), ResUtil.getString(R.string.night_mode_hint), null);
                    }

                    mMyDeviceInfo.mNightMode = MyDeviceInfo.MODE_OPEN;
                } else {
                    if (canShowToast) {
                        ToastUtil.shortToast(R.string.close_night_mode_success);
                    }

                    mMyDeviceInfo.mNightMode = MyDeviceInfo.MODE_CLOSE;
                }
            } else {//失败
                if (mSwitchNightMode.isChecked()) {
                    if (canShowToast) {
                        ToastUtil.shortToast(R.string.open_night_mode_failure);
                    }
                    mSwitchNightMode.setChecked(false);
                } else {
                    if (canShowToast) {
                        ToastUtil.shortToast(R.string.close_night_mode_failure);
                    }
                    mSwitchNightMode.setChecked(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requires a present, online device and an authorisation level other than 3. The user must
     * then confirm before the reboot is sent.
     */
    private void restartDevice() {
        if (!checkDevice())
            return;
        if (!canReboot()) {
            ToastUtil.shortToast(TOAST_ONLY_READ);
            return;
        }
        if (TextUtils.isEmpty(mDevice.LID)) {
            ToastUtil.shortToast(R.string.no_find_device_info);
        }
        DialogUtil.showChooseHintDialog(getActivity(), ResUtil.getString(R.string.dialog_reboot_device), new DialogUtil.OnChooseListener() {
            @Override
            public void onChooseConfirm() {
                final Dialog loadingDialog = DialogUtil.showLoadingDialog(getActivity());
                DeviceManager.reboot(mDevice.LID, new DeviceManager.OnResultListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        if (loadingDialog != null) {
                            try {
                                loadingDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        // The Boolean result picks the toast. onFailure shows nothing and does not
                        // dismiss the loading dialog.
                        if (result) {
                            ToastUtil.shortToast(R.string.reboot_success);
                        } else {
                            ToastUtil.shortToast(R.string.reboot_failure);
                        }
                    }

                    @Override
                    public void onFailure(LinkusException e) {

                    }
                });
            }

            @Override
            public void onChooseCancel() {

            }
        });
    }

    /**
     * Uses the same device and read-only checks as restartDevice, then asks for confirmation
     * before a factory reset.
     */
    private void resetDevice() {
        if (!checkDevice())
            return;
        if (mDevice.auth == 3) {
            ToastUtil.shortToast(TOAST_ONLY_READ);
            return;
        }
        DialogUtil.showChooseHintDialog(getActivity(), ResUtil.getString(R.string.dialog_factory_reset), new DialogUtil.OnChooseListener() {
            @Override
            public void onChooseConfirm() {
                final Dialog loadingDialog = DialogUtil.showLoadingDialog(getActivity());
                DeviceManager.factoryReset(mDevice.LID, new DeviceManager.OnResultListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        if (loadingDialog != null) {
                            try {
                                loadingDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        if (result) {
                            // A reset device drops its WiFi connection, so the label switches to
                            // offline right away.
                            mTVWifiName.setText(R.string.device_offline);
                            if (AppApplication.mTaskTopActivity != null) {
                                // The result dialog is attached to the application's top activity
                                // rather than this fragment's activity.
                                DialogUtil.showTextAndConfirmDialog(AppApplication.mTaskTopActivity, ResUtil.getString(R.string.factory_reset_success), new DialogUtil.OnConfimListener() {
                                    @Override
                                    public void onConfirm() {

                                    }
                                }, true, true);
                            }
                        } else {
                            ToastUtil.shortToast(R.string.factory_reset_failure);
                        }
                    }

                    @Override
                    public void onFailure(LinkusException e) {

                    }
                });
            }

            @Override
            public void onChooseCancel() {

            }
        });
    }

    /**
     * Has no online or permission check of its own beyond onClick's login and device gates. It
     * asks for confirmation and then removes the roster entry.
     */
    private void delDevice() {
        try {
            DialogUtil.showChooseHintDialog(getActivity(), ResUtil.getString(R.string.dialog_delete_device), new DialogUtil.OnChooseListener() {
                @Override
                public void onChooseConfirm() {
                    final Dialog loadingDialog = DialogUtil.showLoadingDialog(getActivity());
                    DeviceManager.removeRoster(mDevice.LID, new DeviceManager.OnResultListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            try {
                                loadingDialog.dismiss();
                            } catch (Exception e) {

                            }
                            if (result) {

                                // After a successful removal, the device no longer exists for this
                                // screen, so it closes.
                                finish();
                            } else {
                                ToastUtil.shortToast(R.string.delete_device_failure);
                            }
                        }

                        @Override
                        public void onFailure(LinkusException e) {

                        }
                    });
                }

                @Override
                public void onChooseCancel() {

                }
            });
        } catch (Exception e1) {

        }
    }

    /**
     * Returns false both without a device and for authorisation level 3.
     */
    private boolean canReboot() {
        if (mDevice == null || mDevice.auth == 3)
            return false;
        return true;
    }

    /**
     * Shows one toast explaining the failure. The no-device message wins over the offline message,
     * and true is returned only when the device is set and available.
     */
    private boolean checkDevice() {
        if (mDevice == null || !DeviceManager.isAvailable(mDevice.LID)) {
            if (mDevice == null) {
                ToastUtil.shortToast(ResUtil.getString(R.string.choose_device));
            } else if (!DeviceManager.isAvailable(mDevice.LID)) {
                ToastUtil.shortToast(R.string.device_offline);
            }
            return false;
        }
        return true;
    }

    /**
     * Closes the hosting activity when authorisation for this device is cancelled, but only while
     * that activity is not the application's top activity.
     */
    public void onEventMainThread(CancelledAuthEvent cancelledAuthEvent) {
        if (cancelledAuthEvent == null)
            return;
        if (mDevice == null || !mDevice.LID.equals(cancelledAuthEvent.getDeviceLID())
                || AppApplication.isTaskTopActivity(getActivity()))
            return;
        getActivity().finish();
    }

    /**
     * Receives the result of a device-info fetch that was already running when getBundleData
     * looked, and follows the same success and failure handling as the direct fetch.
     */
    public void onEventMainThread(FindDevInfoEvent findDevInfoEvent) {
        if (findDevInfoEvent == null)
            return;
        // Events for other devices are ignored.
        if (mDevice == null || !mDevice.LID.equals(findDevInfoEvent.getDevLID()))
            return;
        LogUtil.d("mMyDeviceInfo--" + "等待Event--" + findDevInfoEvent.isResult());
        if (findDevInfoEvent.isResult()) {
            if (findDevInfoEvent.getMyDeviceInfo() != null) {
                // The event's info replaces any current value and gets this fragment's roster item
                // attached before the views are refreshed.
                mMyDeviceInfo = findDevInfoEvent.getMyDeviceInfo();
                mMyDeviceInfo.setRosterItem(mDevice);
                refreshView();
            } else {
                ToastUtil.shortToast(R.string.get_device_info_failure);
                if (mLoadingDialog != null) {
                    try {
                        mLoadingDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            LogUtil.d("mMyDeviceInfo--" + "等待Event--" + findDevInfoEvent.isResult());
            ToastUtil.shortToast(R.string.get_device_info_failure);
            if (mLoadingDialog != null) {
                try {
                    mLoadingDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns "" rather than null without a device, so equals comparisons and TextUtils.isEmpty
     * checks are safe to call.
     */
    public String getCurrentDeviceLID() {
        return mDevice != null ? mDevice.LID : "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_DEVICE_INFO:
                if (resultCode == Activity.RESULT_OK) {
                    // Only an OK result from the info screen triggers a reload of name and avatar.
                    updateNicknameAndAvatar();
                }
                break;
            case REQUEST_CODE_DEVICE_AUTH:
                List<AuthedUser> authedUsers = null;
                try {
                    // Reads the list cached under the LID followed by "getAuthedUsers". A failed
                    // cast or lookup leaves the list null, which clears the label.
                    authedUsers = (List<AuthedUser>) CacheManager.getObjectFromMemCache(getCurrentDeviceLID() + "getAuthedUsers");
                } catch (Exception e) {
                }
                if (authedUsers == null) {
                    mTVAuthManager.setText("");
                    return;
                }
                if (authedUsers.size() == 0) {
                    mTVAuthManager.setText(ResUtil.getString(R.string.device_auth_no_added));
                } else
                    mTVAuthManager.setText("");

                break;
            default:
                break;
        }
    }

    /**
     * Reloads the roster item for this device and refreshes the avatar and name with the same
     * defaults as getBundleData. The loading dialog is dismissed in finally whether or not the
     * lookup throws.
     */
    private void updateNicknameAndAvatar() {
        if (mDevice != null) {
            mLoadingDialog = null;
            mLoadingDialog = DialogUtil.getMengLoadingDialog(getActivity());
            try {
                RosterItem rosterItem = DeviceManager.getRosterItem(mDevice.LID);//获取名称。头像
                if (rosterItem != null) {
                    // Requires mMyDeviceInfo to be set. If it is null, the resulting exception is
                    // swallowed by the catch below and the name and avatar stay as they were.
                    mMyDeviceInfo.setRosterItem(rosterItem);
                    if (TextUtils.isEmpty(rosterItem.avatarUrl)) {
                        mSDDevicePortrait.setImageURI(DefaultAvatarManager.getDefaultAvatarUriByDevLID(mDevice.LID));
                    } else
                        mSDDevicePortrait.setImageURI(Uri.parse(rosterItem.avatarUrl));

                    if (TextUtils.isEmpty(rosterItem.name))
                        mTVDeviceName.setText(DEFAULT_DEVICE_NAME);
                    else
                        mTVDeviceName.setText(rosterItem.name);
                }

            } catch (Exception e) {
            } finally {
                try {
                    mLoadingDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }
}
