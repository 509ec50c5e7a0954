/*
 * Wraps the device SDK's blocking device, roster and presence calls in Android AsyncTasks that run
 * on one shared cached thread pool and report back through OnResultListener, EventBus events and
 * the in-memory CacheManager. The authorized-user and device-info fetches record each device LID
 * in a shared static list while a request is in flight, and the authorized-user fetch also sets a
 * per-device update flag when it succeeds. The device-info and WiFi/night-mode reads build a CWMP
 * GetParameterValues request, send it and parse the parameters in the reply. The night-mode switch
 * and firmware-update start run synchronously on the caller's thread. Two listener slots, each
 * registered and unregistered in pairs, auto-accept incoming control invites and react to revoked
 * authorizations by showing dialogs over the current top activity or fragment.
 */
package cn.lorlemex.powerstrip.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.CancelledAuthEvent;
import cn.lorlemex.powerstrip.event.FindAuthedUsersEvent;
import cn.lorlemex.powerstrip.event.FindDevInfoEvent;
import cn.lorlemex.powerstrip.model.GetWiFiNameResult;
import cn.lorlemex.powerstrip.model.MyDeviceInfo;
import cn.lorlemex.powerstrip.ui.activity.SplashActivity;
import cn.lorlemex.powerstrip.ui.fragment.DeviceAuthFragment;
import cn.lorlemex.powerstrip.ui.fragment.DeviceInfoChangeNameFragment;
import cn.lorlemex.powerstrip.ui.fragment.DeviceInfoFragment;
import cn.lorlemex.powerstrip.ui.fragment.DeviceManagerFragment;
import cn.lorlemex.powerstrip.ui.fragment.LoginFragment;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.utils.LogUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.AuthedUser;
import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.DeviceQrInfo;
import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValues;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValuesResponse;
import net.alnetro.linkus.sdk.cwmprpc.SetParameterValues;
import net.alnetro.linkus.sdk.listener.CancelledAuthListener;
import net.alnetro.linkus.sdk.listener.InviteControlDeviceListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.manager.PresenceManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is used without an instance; every background task is started with
 * executeOnExecutor on mCachedExecutor, so tasks from different calls can run at the same time.
 */
public class DeviceManager {
    private static boolean is_show_toast = true;
    /**
     * Resolved once through ResUtil when the class is first loaded and reused for each toast shown
     * when an authorized-user UID argument is empty.
     */
    private static final String ERROR_NO_FIND_AUTH_UID = ResUtil.getString(R.string.no_find_auth_uid);
    private static final String ERROR_NO_FIND_DEVICE_LID = ResUtil.getString(R.string.no_find_device_lid);
    /**
     * A cached pool creates threads on demand, so a slow SDK call does not hold up the tasks
     * queued after it, as it would on AsyncTask's default serial executor.
     */
    private static final ExecutorService mCachedExecutor = Executors.newCachedThreadPool();
    /**
     * Device LIDs whose authorized-user fetch is still running; getAuthedUsers adds the LID after
     * starting the task, and removes it in onPostExecute or when the SDK call throws.
     */
    public static List<String> runningGetAuthedUsers = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set to true for a device LID each time its authorized-user fetch returns a list; this class
     * never sets it back to false and never removes entries.
     */
    public static Map<String,Boolean> isAuthedUsersUpdate = new HashMap<String,Boolean>();
    /**
     * Device LIDs whose device-info fetch is in flight; getDeviceInfo adds the LID before starting
     * the task, and each outcome of the background work removes it.
     */
    public static List<String> runningGetDeviceInfo = Collections.synchronizedList(new ArrayList<String>());

    /**
     * 获取设备已授权用户
     *
     * @param deviceLID           设备LID
     */
    public static AsyncTask getAuthedUsers(final String deviceLID, final OnResultListener resultListener) {
        // Delegates with isPostEvent false, so a successful fetch is not broadcast; a failed one
        // still posts FindAuthedUsersEvent(false, ...).
        return getAuthedUsers(deviceLID, resultListener, false);
    }

    /**
     * 获取设备已授权用户
     *
     * @param deviceLID           设备LID
     * @param isPostEvent         是否发送广播
     */
    public static AsyncTask getAuthedUsers(final String deviceLID, final OnResultListener resultListener, final boolean isPostEvent) {
        // Stays null when deviceLID is empty, so in that case the caller gets null back, sees a
        // toast, and the listener is never called.
        AsyncTask<String, String, List<AuthedUser>> getAuthedUsers = null;
        if (TextUtils.isEmpty(deviceLID)) {
            ToastUtil.shortToast(ERROR_NO_FIND_DEVICE_LID);
        } else {
            // The task's result decides the outcome: a non-null list means success, and null means
            // the SDK call threw and failure has already been reported.
            getAuthedUsers = new AsyncTask<String, String, List<AuthedUser>>() {
                @Override
                protected List<AuthedUser> doInBackground(String... params) {
                    List<AuthedUser> result = null;
                    try {
                        result = ManagerFactory.getDeviceManager().listAuthedUsers(deviceLID);
                        // A null reply from the SDK becomes an empty list, so a device with no
                        // authorized users still goes down the success path.
                        if (result == null) {
                            result = new ArrayList<>();
                        }
                    } catch (final LinkusException e) {
                        e.printStackTrace();
                        // On failure the LID is removed and the listener and failure event are run
                        // on the UI thread from inside doInBackground; onPostExecute then sees
                        // null and only removes the LID again.
                        runningGetAuthedUsers.remove(deviceLID);
                        AppApplication.runUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resultListener.onFailure(e);
                                // The failure event is posted whatever isPostEvent says; only the
                                // success event depends on that flag.
                                EventBus.getDefault().post(new FindAuthedUsersEvent(false, null, deviceLID));
                                LogUtil.d("isGetAuthedUsersRunning-->LinkusException");
                            }
                        });
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(List<AuthedUser> authedUsers) {
                    runningGetAuthedUsers.remove(deviceLID);
                    if (authedUsers != null) {
                        // Marks that this device's list has been refreshed before the listener
                        // runs, so code reading the flag from the callback already sees true.
                        isAuthedUsersUpdate.put(deviceLID,true);
                        resultListener.onSuccess(authedUsers);
                        if (isPostEvent) {
                            EventBus.getDefault().post(new FindAuthedUsersEvent(true, authedUsers, deviceLID));
                        }
                        // The cache key is the LID followed by the literal suffix, e.g. LID "dev1"
                        // gives "dev1getAuthedUsers".
                        CacheManager.addObjectToMemoryCache(deviceLID + "getAuthedUsers", authedUsers);
                        LogUtil.d("isGetAuthedUsersRunning-->addObjectToMemoryCache");
                    }
                }
            };
            getAuthedUsers.executeOnExecutor(mCachedExecutor);
            runningGetAuthedUsers.add(deviceLID);
        }
        return getAuthedUsers;
    }

    /**
     * 设置设备用户权限
     * 用于用户设置设备权限
     *
     * @param authUid             被授权用户UID
     * @param deviceLID           设备LID
     * @param auth                权限
     */
    public static AsyncTask setAuth(final String authUid, final String deviceLID, final RosterPacket.Auth auth, final OnResultListener<Boolean> onResultListener) {
        // Checks neither UID nor LID; whatever is passed goes straight to the SDK's setAuth with
        // the given auth level.
        AsyncTask<String, String, Boolean> setAuth = new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                boolean result = false;
                try {
                    ManagerFactory.getDeviceManager().setAuth(authUid, deviceLID, auth);
                    result = true;
                } catch (final LinkusException e) {
                    // Failure is sent to onFailure on the UI thread from the worker thread; the
                    // task then returns false, so onPostExecute does not also report success.
                    AppApplication.runUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onResultListener != null) {
                                onResultListener.onFailure(e);
                            }
                        }
                    });
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Success is reported only as onSuccess(true); a failed call never reaches
                // onSuccess.
                if (result && onResultListener != null) {
                    onResultListener.onSuccess(true);
                }
            }
        };
        setAuth.executeOnExecutor(mCachedExecutor);
        return setAuth;
    }

    /**
     * 用于取消用户在自己账号持有的设备权限
     *
     * @param authUid            被授权用户UID
     * @param deviceLID          设备LID
     */
    public static void cancelAuth(final String authUid, final String deviceLID, final OnResultListener onResultListener) {
        // Empty UID or LID is rejected before any task starts: a toast is shown and
        // onSuccess(false) runs at once on the caller's thread.
        if (TextUtils.isEmpty(authUid)) {
            ToastUtil.shortToast(ERROR_NO_FIND_AUTH_UID);
            if (onResultListener != null)
                onResultListener.onSuccess(false);
        } else if (TextUtils.isEmpty(deviceLID)) {
            ToastUtil.shortToast(ERROR_NO_FIND_DEVICE_LID);
            if (onResultListener != null)
                onResultListener.onSuccess(false);
        } else {
            AsyncTask<Void, Void, Boolean> cancelAuth = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    try {
                        // Any LinkusException is only printed, so the listener learns of a failure
                        // only through onSuccess(false); onFailure is not called here.
                        ManagerFactory.getDeviceManager().cancelAuth(authUid, deviceLID);
                        result = true;
                    } catch (final LinkusException e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (onResultListener != null) {
                        onResultListener.onSuccess(result);
                    }
                }
            };
            cancelAuth.executeOnExecutor(mCachedExecutor);
        }
    }

    /**
     * 用于增加授权查看管理设备权限
     *
     * @param authUid            被授权用户UID
     * @param deviceLID          设备LID
     */
    public static void editAuth(final String authUid, final String deviceLID, final OnResultListener onResultListener) {
        // Same argument checks as cancelAuth: an empty UID or LID gives a toast and an immediate
        // onSuccess(false).
        if (TextUtils.isEmpty(authUid)) {
            ToastUtil.shortToast(ERROR_NO_FIND_AUTH_UID);
            if (onResultListener != null)
                onResultListener.onSuccess(false);
        } else if (TextUtils.isEmpty(deviceLID)) {
            ToastUtil.shortToast(ERROR_NO_FIND_DEVICE_LID);
            if (onResultListener != null)
                onResultListener.onSuccess(false);
        } else {
            AsyncTask<Void, Void, Boolean> editAuth = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    try {
                        // Grants RosterPacket.Auth.control, whatever the javadoc above says.
                        ManagerFactory.getDeviceManager().setAuth(authUid, deviceLID, RosterPacket.Auth.control);
                        result = true;
                    } catch (final LinkusException e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Reports true only when setAuth returned without throwing; SDK errors arrive
                    // as onSuccess(false).
                    if (onResultListener != null) {
                        onResultListener.onSuccess(result);
                    }
                }
            };
            editAuth.executeOnExecutor(mCachedExecutor);
        }
    }

    /**
     * 用于授权控制设备
     *
     * @param mac_address       设备的mac地址
     * @param LID            设备LID
     * @param inviteeUid       授权账号Uid
     */
    public static void inviteControlDevice(final String mac_address, final String LID, final String inviteeUid, final OnResultListener onResultListener) {
        AsyncTask<Void, Void, Boolean> inviteControlDevice = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try {
                    String devLid = "";
                    LogUtil.e("inviteControlDevice LID=" + LID);
                    // Keeps the part before the first "@", e.g. "abc@host" gives "abc"; when LID
                    // is null or has no "@", devLid stays empty and is passed on as it is.
                    if (LID != null && LID.contains("@")) {
                        devLid = LID.split("@")[0];
                    }
                    // The invitation needs the device's QR payload: it is fetched for the bare LID
                    // and decoded into a DeviceQrInfo, then passed to inviteControlDevice.
                    String rawQrcode = ManagerFactory.getDeviceManager().getDeviceQrCode(devLid);
                    DeviceQrInfo info = ManagerFactory.getDeviceManager().decodeDeviceInfo(rawQrcode);

                    // Always invites with control auth; a LinkusException from any of the three
                    // SDK calls ends the task with false.
                    ManagerFactory.getDeviceManager().inviteControlDevice(RosterPacket.Auth.control, info,
                            inviteeUid);
                    result = true;
                } catch (final LinkusException e) {
                    result = false;
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (onResultListener != null) {
                    onResultListener.onSuccess(result);
                }
            }
        };
        inviteControlDevice.executeOnExecutor(mCachedExecutor);
    }

    /**
     * Callers get results through FindDevInfoEvent and the "MyDeviceInfo" memory cache entry; the
     * listener passed in is never called by the task.
     */
    public static AsyncTask getDeviceInfo(final String deviceLID, final OnResultListener onResultListener) {
        AsyncTask<String, String, MyDeviceInfo> getDeviceInfo = new AsyncTask<String, String, MyDeviceInfo>() {
            private boolean isSuccess = false;
            @Override
            protected MyDeviceInfo doInBackground(String... params) {
                MyDeviceInfo myDeviceInfo = null;
                try {
                    // 先带夜间模式请求，失败再不带夜间模式重试
                    myDeviceInfo = getMyDeviceInfo(false);
                    // A null from the first attempt (no parameter list in the reply) leads to one
                    // retry that leaves out the NightMode parameter.
                    if (myDeviceInfo == null) {
                        myDeviceInfo = getMyDeviceInfo(true);
                        // Removed before the event is posted, so a subscriber that checks
                        // runningGetDeviceInfo sees the fetch as finished.
                        runningGetDeviceInfo.remove(deviceLID);
                        if (myDeviceInfo != null) {
                            // Only a non-null result is cached, under the LID followed by
                            // "MyDeviceInfo", e.g. "dev1MyDeviceInfo".
                            CacheManager.addObjectToMemoryCache(deviceLID + "MyDeviceInfo", myDeviceInfo);
                            EventBus.getDefault().post(new FindDevInfoEvent(myDeviceInfo, true, deviceLID));
                        } else {
                            EventBus.getDefault().post(new FindDevInfoEvent(myDeviceInfo, false, deviceLID));
                        }
                    } else {
                        runningGetDeviceInfo.remove(deviceLID);
                        EventBus.getDefault().post(new FindDevInfoEvent(myDeviceInfo, true, deviceLID));
                        CacheManager.addObjectToMemoryCache(deviceLID + "MyDeviceInfo", myDeviceInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached for a LinkusException or a NumberFormatException from parsing the
                    // upgrade fields; the LID is removed here and again inside the UI runnable,
                    // and the failure event carries null.
                    runningGetDeviceInfo.remove(deviceLID);
                    AppApplication.runUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new FindDevInfoEvent(null, false, deviceLID));
                            runningGetDeviceInfo.remove(deviceLID);
                        }
                    });
                    myDeviceInfo = null;
                }

                return myDeviceInfo;
            }

            @Nullable
            private MyDeviceInfo getMyDeviceInfo(boolean isError) throws LinkusException {
                MyDeviceInfo myDeviceInfo;
                // 1.构建请求包
                int mNightMode = MyDeviceInfo.MODE_NO_FIND;
                // Builds a GET request from the signed-in account's LID to deviceLID; the
                // parameter paths added next are the keys read back from the reply.
                CwmprpcIQ request = ManagerFactory.getDeviceManager().createCwmprpcIQ(ManagerFactory.getRosterManager().getLID(),
                        deviceLID, IQ.Type.GET);
                GetParameterValues getParameter = new GetParameterValues();
                getParameter.addParamter("Device.DeviceInfo.Manufacturer");
                getParameter.addParamter("Device.DeviceInfo.ModelName");
                getParameter.addParamter("Device.DeviceInfo.SerialNumber");
                getParameter.addParamter("Device.DeviceInfo.SoftwareVersion");
                getParameter.addParamter("Device.DeviceInfo.MACAddress");
                getParameter.addParamter("Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid"); //WIFI
                // The retry call passes true and omits this parameter, so the device is asked only
                // for the basic fields and the WiFi SSID.
                if (!isError) {
                    getParameter.addParamter("Device.DeviceInfo.NightMode"); //夜间模式
                }
                // The request is sent with sendCwmprpcIQForResponse, and its reply is read through
                // getParameterValuesResponse.
                request.getParameterValues = getParameter;
                // 2.发送包
                CwmprpcIQ response = ManagerFactory.getDeviceManager().sendCwmprpcIQForResponse(request, null);
                // 3.解析应答包
                GetParameterValuesResponse getParameterValuesResponse = null;
                if (response != null) {
                    getParameterValuesResponse = response.getParameterValuesResponse;
                }
                // From here every field is read by its parameter path; a parameter missing from
                // the reply simply yields whatever getParameter returns for it.
                if (getParameterValuesResponse != null && getParameterValuesResponse.parameterList != null) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.manufacturer = getParameterValuesResponse.getParameter("Device.DeviceInfo.Manufacturer");
                    deviceInfo.modelname = getParameterValuesResponse.getParameter("Device.DeviceInfo.ModelName");
                    deviceInfo.serialnumber = getParameterValuesResponse.getParameter("Device.DeviceInfo.SerialNumber");
                    deviceInfo.firmwareversion = getParameterValuesResponse.getParameter("Device.DeviceInfo.SoftwareVersion");
                    deviceInfo.mac_address = getParameterValuesResponse.getParameter("Device.DeviceInfo.MACAddress");

                    String upgradeStatus = getParameterValuesResponse.getParameter("Device.DeviceInfo.UpgradeStatus");
                    deviceInfo.connect_wifi_ssid = getParameterValuesResponse
                            .getParameter("Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid");

                    // NightMode comes back as a JSON string whose integer "mode" is stored; a
                    // missing value or malformed JSON leaves MODE_NO_FIND.
                    String nightModeJSON = getParameterValuesResponse.getParameter("Device.DeviceInfo.NightMode");
                    LogUtil.d("nightModeJSON :" + nightModeJSON);
                    if (nightModeJSON != null) {
                        try {
                            JSONObject object = new JSONObject(nightModeJSON);
                            mNightMode = object.getInt("mode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // UpgradeStatus is not in the request but is read if present: "1" maps to
                    // 9801, "2" to 9802, and any other integer leaves the field unchanged.
                    if (upgradeStatus != null) {
                        int status = Integer.parseInt(upgradeStatus);
                        if (status == 1) {
                            deviceInfo.upgradeStatus = 9801;
                        } else if (status == 2) {
                            deviceInfo.upgradeStatus = 9802;
                        }
                    }
                    // A non-numeric progress string throws NumberFormatException, which the
                    // caller's catch turns into a failure event.
                    String upgradeProgress = getParameterValuesResponse.getParameter("Device.DeviceInfo.UpgradeProgress");
                    if (upgradeProgress != null) {
                        deviceInfo.upgradeProgress = Integer.parseInt(upgradeProgress);
                    }
                    // Wraps the SDK DeviceInfo together with the parsed night-mode value.
                    myDeviceInfo = new MyDeviceInfo(deviceInfo,mNightMode);
                    isSuccess = true;
                } else {
                    isSuccess = true;
                    myDeviceInfo = null;
                }
                return myDeviceInfo;
            }

            // Only the superclass method runs here; nothing is passed to onResultListener whether
            // isSuccess is true or false.
            @Override
            protected void onPostExecute(MyDeviceInfo deviceInfo) {
                super.onPostExecute(deviceInfo);
                if (onResultListener != null) {
                    if (isSuccess) {

                    } else {
                    }
                }
            }

        };
        // Added before the task starts, so the LID is already marked as in flight by the time
        // doInBackground can remove it.
        runningGetDeviceInfo.add(deviceLID);
        getDeviceInfo.executeOnExecutor(mCachedExecutor);
        return getDeviceInfo;
    }

    /**
     * Asks only for the WiFi SSID, plus NightMode on firmware that passes the version check, and
     * reports the outcome solely through onSuccess.
     */
    public static AsyncTask getWiFiNameAndNightMode(final String deviceLID, final String firmwareVersion, final OnResultListener<GetWiFiNameResult> onResultListener) {
        AsyncTask<Void, Void, GetWiFiNameResult> getWiFiNameAndNightMode = new AsyncTask<Void, Void, GetWiFiNameResult>() {

            @Override
            protected GetWiFiNameResult doInBackground(Void... params) {
                try {
                    // The value stays MODE_NO_FIND when NightMode was not requested, was not
                    // returned, or is not valid JSON.
                    int mNightMode = GetWiFiNameResult.MODE_NO_FIND;
                    // 1.构建请求包
                    CwmprpcIQ request = ManagerFactory.getDeviceManager().createCwmprpcIQ(ManagerFactory.getRosterManager().getLID(),
                            deviceLID, IQ.Type.GET);
                    GetParameterValues getParameter = new GetParameterValues();
                    getParameter.addParamter("Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid"); //WIFI
                    // A plain lexicographic string compare: with the required prefix, a version
                    // ending ".0040" compares greater than the threshold ending ".0034" and gets
                    // NightMode, while one ending ".0020" does not.
                    if (!TextUtils.isEmpty(firmwareVersion) && firmwareVersion.startsWith("BSPS002-V1.0.1") && firmwareVersion.compareTo("BSPS002-V1.0.1.0034") >= 0) {
                        getParameter.addParamter("Device.DeviceInfo.NightMode");
                    }
                    request.getParameterValues = getParameter;
                    // 2.发送包
                    CwmprpcIQ response = ManagerFactory.getDeviceManager().sendCwmprpcIQForResponse(request, null);
                    // 3.解析应答包
                    GetParameterValuesResponse getParameterValuesResponse = null;
                    if (response != null) {
                        getParameterValuesResponse = response.getParameterValuesResponse;
                    }
                    GetWiFiNameResult result;
                    // A missing reply or missing parameter list yields null instead of a result
                    // object.
                    if (getParameterValuesResponse != null && getParameterValuesResponse.parameterList != null) {
                        result = new GetWiFiNameResult();
                        result.setWifiName(getParameterValuesResponse.getParameter("Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid"));
                        String nightModeJSON = getParameterValuesResponse.getParameter("Device.DeviceInfo.NightMode");
                        LogUtil.d("nightModeJSON :" + nightModeJSON);
                        // Same parse as in getDeviceInfo: the integer "mode" field of the JSON
                        // string is used, and a parse error only gets printed.
                        if (nightModeJSON != null) {
                            try {
                                JSONObject object = new JSONObject(nightModeJSON);
                                mNightMode = object.getInt("mode");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        result.setmNightMode(mNightMode);
                    } else {
                        result = null;
                    }
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GetWiFiNameResult result) {
                // onSuccess is the only callback used, so a null result carries both "no data" and
                // "request failed".
                if (onResultListener != null) {
                    onResultListener.onSuccess(result);
                }
            }
        };
        getWiFiNameAndNightMode.executeOnExecutor(mCachedExecutor);
        return getWiFiNameAndNightMode;
    }

    /**
     * 夜间模式
     *
     * @param isOpenNightModel 开关
     */
    public static boolean closeOrOpenNightMode(String deviceLID, boolean isOpenNightModel) {
        // Runs synchronously on the caller's thread with no AsyncTask; true means only that the
        // SET request was handed to sendCwmprpcIQ without an exception, as no reply is read.
        try {
            // 1.构建请求包
            CwmprpcIQ request = ManagerFactory.getDeviceManager().createCwmprpcIQ(ManagerFactory.getRosterManager().getLID(),
                    deviceLID, IQ.Type.SET);
            SetParameterValues setParameter = new SetParameterValues();
            // Sends one of two fixed JSON values: a mode "2" value with its two time fields when
            // turning on, and mode "0" with both time fields set to "-1" when turning off.
            setParameter.putParamter("Device.DeviceInfo.NightMode",
                    isOpenNightModel ? "{\"mode\":\"2\",\"normalTime\":\"360\",\"closeTime\":\"1320\"}" : "{\"mode\":\"0\",\"normalTime\":\"-1\",\"closeTime\":\"-1\"}");
            request.setParameterValues = setParameter;
            // 2.发送包
            ManagerFactory.getDeviceManager().sendCwmprpcIQ(request, null);
            return true;
        } catch (LinkusException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike the other tasks, results reach the listener from doInBackground through runUiThread,
     * not through onPostExecute.
     */
    public static AsyncTask checkDeviceFirmwareUpdate(final String device_type, final String firmwareVersion,
                                                      final OnResultListener onResultListener) {
        LogUtil.e("firmwareVersion=" + firmwareVersion);
        AsyncTask<String, String, ArrayList<FirmwareUpdateInfo>> checkUpdate = new AsyncTask<String, String, ArrayList<FirmwareUpdateInfo>>() {
            @Override
            protected ArrayList<FirmwareUpdateInfo> doInBackground(String... params) {
                ArrayList<FirmwareUpdateInfo> result = null;
                try {
                    // The SDK's result list is passed to onSuccess as it comes back, including
                    // when it is null or empty.
                    result = ManagerFactory.getDeviceManager().checkDeviceFirmwareUpdate(device_type, firmwareVersion);
                    final ArrayList<FirmwareUpdateInfo> firmwareUpdateInfos = result;
                    // A final copy is made because the Runnable can only capture effectively final
                    // locals.
                    AppApplication.runUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onResultListener != null) {
                                onResultListener.onSuccess(firmwareUpdateInfos);
                            }
                        }
                    });
                } catch (final LinkusException e) {
                    e.printStackTrace();
                    AppApplication.runUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onResultListener != null) {
                                onResultListener.onFailure(e);
                            }
                        }
                    });
                }
                return result;
            }

            // Left empty because both success and failure were already delivered from
            // doInBackground.
            @Override
            protected void onPostExecute(ArrayList<FirmwareUpdateInfo> result) {
            }
        };
        checkUpdate.executeOnExecutor(mCachedExecutor);
        return checkUpdate;
    }

    /**
     * In this class only getAuthedUsers, setAuth and checkDeviceFirmwareUpdate call onFailure; the
     * other tasks report errors as onSuccess(false) or onSuccess(null).
     */
    public interface OnResultListener<T> {
        public void onFailure(LinkusException e);

        public void onSuccess(T result);
    }

    /**
     * Any exception, including one from getting the presence manager, is reported as not
     * available.
     */
    public static boolean isAvailable(final String LID) {
        try {
            // The returned manager is not kept; the availability check itself uses
            // PresenceManager's static method.
            ManagerFactory.getPresenceManager();
            return PresenceManager.isAvailable(LID);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends a reboot from the signed-in account's LID to deviceLID; the exception code and message
     * are logged on failure.
     */
    public static AsyncTask reboot(final String deviceLID, final OnResultListener<Boolean> onResultListener) {
        AsyncTask<Void, Void, Boolean> reboot = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try {
                    // true means only that the SDK call returned without throwing.
                    ManagerFactory.getDeviceManager().reboot(ManagerFactory.getRosterManager().getLID(), deviceLID, null);
                    result = true;
                } catch (final LinkusException e) {
                    LogUtil.e("reboot error:code" + e.getCode() + ",getLocalizedMessage=" + e.getLocalizedMessage());
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Success and failure both arrive as onSuccess with the Boolean result.
                if (onResultListener != null) {
                    onResultListener.onSuccess(result);
                }
            }
        };
        reboot.executeOnExecutor(mCachedExecutor);
        return reboot;
    }

    /**
     * 删除此联系人
     */
    public static AsyncTask removeRoster(final String LID, final OnResultListener<Boolean> onResultListener) {
        // Removes LID from the signed-in account's roster in the background and reports true or
        // false through onSuccess.
        AsyncTask<Void, Void, Boolean> removeRoster = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try {
                    ManagerFactory.getRosterManager().removeRoster(LID);
                    result = true;
                } catch (LinkusException e) {
                    e.printStackTrace();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (onResultListener != null) {
                    onResultListener.onSuccess(result);
                }
            }
        };
        removeRoster.executeOnExecutor(mCachedExecutor);
        return removeRoster;
    }

    /**
     * 恢复出厂设置
     */
    public static AsyncTask factoryReset(final String deviceLID, final OnResultListener<Boolean> onResultListener) {
        // Same pattern as reboot, but with the SDK's factoryReset; failures are reported as
        // onSuccess(false).
        AsyncTask<Void, Void, Boolean> factoryReset = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try {
                    ManagerFactory.getDeviceManager().factoryReset(ManagerFactory.getRosterManager().getLID(), deviceLID, null);
                    result = true;
                } catch (final LinkusException e) {
                    e.printStackTrace();
                    LogUtil.e("factoryReset error:code" + e.getCode() + ",getLocalizedMessage=" + e.getLocalizedMessage());
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (onResultListener != null) {
                    onResultListener.onSuccess(result);
                }
            }
        };
        factoryReset.executeOnExecutor(mCachedExecutor);
        return factoryReset;
    }

    /**
     * SUCCESS when nothing failed, ERROR_SET_NAME or ERROR_SET_AVATAR when only that step failed,
     * FAILURE when both failed.
     */
    public static enum SetNameAndAvatarResult {
        SUCCESS, FAILURE, ERROR_SET_NAME, ERROR_SET_AVATAR
    }

    /**
     * Runs the rename and the avatar upload one after the other in one background task and reports
     * a single SetNameAndAvatarResult.
     */
    public static void setNameAndAvatar(final Context context, final String LID, final String name, final Bitmap avatarBitmap,
                                        final OnResultListener<SetNameAndAvatarResult> onResultListener) {
        AsyncTask<Void, String, SetNameAndAvatarResult> setNameAndAvatar = new AsyncTask<Void, String, SetNameAndAvatarResult>() {
            // Starts as SUCCESS and is only moved to an error value by a failed step, so skipping
            // both steps reports SUCCESS.
            SetNameAndAvatarResult mResult = SetNameAndAvatarResult.SUCCESS;

            @Override
            protected SetNameAndAvatarResult doInBackground(Void... params) {
                // An empty or null name skips the rename; updateNameAndAvatar, by contrast, only
                // skips on null.
                if (!TextUtils.isEmpty(name)) {
                    try {
                        ManagerFactory.getRosterManager().updateName(LID, name);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mResult = SetNameAndAvatarResult.ERROR_SET_NAME;
                    }
                }
                // A null bitmap skips the upload and leaves mResult as the rename step set it.
                if (avatarBitmap != null) {
                    try {
                        ManagerFactory.getRosterManager().updateAvatar(context, LID, avatarBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Combines the two failures: rename failed and upload failed gives
                        // FAILURE; upload failed alone gives ERROR_SET_AVATAR.
                        if (mResult == SetNameAndAvatarResult.ERROR_SET_NAME) {
                            mResult = SetNameAndAvatarResult.FAILURE;
                        } else {
                            mResult = SetNameAndAvatarResult.ERROR_SET_AVATAR;
                        }
                    }
                }
                return mResult;
            }

            @Override
            protected void onPostExecute(SetNameAndAvatarResult result) {
                // Reads the field rather than the parameter; both hold the same value because
                // doInBackground returns mResult.
                if (onResultListener != null) {
                    onResultListener.onSuccess(mResult);
                }
            }
        };
        setNameAndAvatar.executeOnExecutor(mCachedExecutor);
    }

    /**
     * Like setNameAndAvatar, but shows its own toasts for each outcome and gives the listener one
     * Boolean.
     */
    public static void updateNameAndAvatar(final Context context, final String LID, final String name, final Bitmap avatarBitmap,
                                           final OnResultListener onResultListener) {
        AsyncTask<Void, String, Void> updateNameAndAvatar = new AsyncTask<Void, String, Void>() {
            boolean updateNameResult = false;
            boolean updateHeadResult = false;

            protected Void doInBackground(Void... params) {
                // A null name counts as success; an empty but non-null name is still sent to
                // updateName.
                if (name != null) {
                    try {
                        ManagerFactory.getRosterManager().updateName(LID, name);
                        updateNameResult = true;
                    } catch (LinkusException e1) {
                        e1.printStackTrace();
                        updateNameResult = false;
                    }
                } else {
                    updateNameResult = true;
                }
                // A null bitmap counts as success, so calling with both values null shows the
                // success toast and reports true.
                if (avatarBitmap != null) {
                    try {
                        ManagerFactory.getRosterManager().updateAvatar(context, LID, avatarBitmap);
                        updateHeadResult = true;
                    } catch (LinkusException e) {
                        e.printStackTrace();
                        updateHeadResult = false;
                    }
                } else {
                    updateHeadResult = true;
                }
                // The toasts are queued on the UI thread before doInBackground returns, while the
                // listener call comes later through onPostExecute.
                AppApplication.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both true gives the success toast; the checks below then show nothing
                        // more, because neither of their conditions holds.
                        if (updateHeadResult && updateNameResult) {
                            // 都改设备昵称和头像都成功
                            ToastUtil.shortToast(R.string.update_success);
                        }
                        // Both failed gives one combined toast; exactly one failed gives only the
                        // toast for that step, e.g. name failed and avatar succeeded shows only
                        // the nickname toast.
                        if (!updateHeadResult && !updateNameResult) {
                            ToastUtil.shortToast(R.string.update_failure);
                        } else if (!updateHeadResult || !updateNameResult) {
                            if (!updateHeadResult) {
                                ToastUtil.shortToast(R.string.update_device_head_failure);
                            }
                            if (!updateNameResult) {
                                ToastUtil.shortToast(R.string.update_device_nickname_failure);
                            }
                        }
                    }
                });
                return null;
            }

            protected void onPostExecute(Void result) {
                if (onResultListener != null) {
                    // true if at least one step succeeded or was skipped, e.g. a failed rename
                    // with a null bitmap still reports true.
                    onResultListener.onSuccess(updateNameResult || updateHeadResult);
                }
            }
        };
        updateNameAndAvatar.executeOnExecutor(mCachedExecutor);
    }

    /**
     * Returns null when the roster lookup throws; otherwise it returns whatever getRosterItem
     * gives back.
     */
    public static RosterItem getRosterItem(String LID) {
        RosterItem item = null;
        try {
            item = ManagerFactory.getRosterManager().getRosterItem(LID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Holds the listener last given to the SDK, so a second registration can remove it first and
     * the SDK never holds two from this class.
     */
    private static InviteControlDeviceListener inviteControlDeviceListener = null;

    /**
     * Each incoming invite is accepted at once, before the user is told; the dialog below is only
     * a notice with an empty confirm action.
     */
    public static void registInviteControlDeviceListener() {
        if (inviteControlDeviceListener != null) {
            ManagerFactory.getDeviceManager().removeInviteControlDeviceListener(inviteControlDeviceListener);
        }
        inviteControlDeviceListener = new InviteControlDeviceListener() {
            @Override
            public void onInvite(final DeviceQrInfo deviceInfo, final String devNickname, final String inviteUid,
                                 final String inviteNickname, final RosterPacket.Auth auth) {
                try {
                    // If accepting throws, the exception is printed and no dialog is shown.
                    ManagerFactory.getDeviceManager().acceptDeviceControlInvite(deviceInfo, inviteUid);
                    int delayTime = 0;
                    // A delay of 2000 is passed to runUiThread when the top screen is the login
                    // fragment or the splash activity; otherwise the notice is posted with 0.
                    if ((AppApplication.mTaskTopFragment instanceof LoginFragment) || (AppApplication.mTaskTopActivity != null && AppApplication.mTaskTopActivity instanceof SplashActivity)) {
                        LogUtil.e("AppApplication.mTaskTopFragment instanceof LoginFragment =" + (AppApplication.mTaskTopFragment instanceof LoginFragment));
                        delayTime = 2000;
                    }
                    AppApplication.runUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Falls back to the device LID when the invite carries no device
                            // nickname.
                            String showDeviceNickname = TextUtils.isEmpty(devNickname) ? deviceInfo.LID : devNickname;
                            String showInviteNickname;
                            if (TextUtils.isEmpty(inviteNickname)) {
                                showInviteNickname = inviteUid;
                            } else {
                                try {
                                    // The inviter's nickname arrives Base64 encoded; if decoding
                                    // throws, the inviter UID is shown instead.
                                    showInviteNickname = new String(Base64.decode(inviteNickname.getBytes(), Base64.DEFAULT));
                                } catch (Exception e) {
                                    showInviteNickname = inviteUid;
                                }
                            }
                            // The format string takes the inviter name first and the device name
                            // second.
                            String hint = String.format(ResUtil.getString(R.string.invite_auth_hint), showInviteNickname, showDeviceNickname);
                            try {
                                // Shown over whatever activity is on top when the Runnable runs;
                                // any exception from showing the dialog is printed and dropped.
                                DialogUtil.showTextAndConfirmDialog(AppApplication.mTaskTopActivity, hint, new DialogUtil.OnConfimListener() {
                                    @Override
                                    public void onConfirm() {
                                    }
                                }, false, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, delayTime);
                } catch (LinkusException e1) {
                    e1.printStackTrace();
                }
            }
        };
        ManagerFactory.getDeviceManager().addInviteControlDeviceListener(inviteControlDeviceListener);
    }

    /**
     * Removes the listener from the SDK but leaves the field set, so a later register call removes
     * it once more before adding a new one.
     */
    public static void unregistInviteControlDeviceListener() {
        if (inviteControlDeviceListener != null) {
            ManagerFactory.getDeviceManager().removeInviteControlDeviceListener(inviteControlDeviceListener);
        }
    }

    /**
     * Like inviteControlDeviceListener, keeps the registered CancelledAuthListener so registration
     * can replace it instead of adding a second one.
     */
    private static CancelledAuthListener mCancelledAuthListener;

    /**
     * Revocations for an empty device LID are ignored; otherwise the user sees one of two dialogs,
     * depending on whether the revoked device is on screen.
     */
    public static void registCancelledAuthListener() {
        if (mCancelledAuthListener != null) {
            ManagerFactory.getDeviceManager().removeCancelledAuthListener(mCancelledAuthListener);
        }
        mCancelledAuthListener = new CancelledAuthListener() {
            @Override
            public void beCancelled(final String deviceLID, final String devNickname, final String doCancelUid,
                                    final String doCancelNickname) {
                // The event is built once and shared by the dialogs below for the nicknames they
                // display.
                if (!TextUtils.isEmpty(deviceLID)) {
                    final CancelledAuthEvent cancelledAuthEvent = new CancelledAuthEvent(deviceLID, devNickname, doCancelUid,
                            doCancelNickname);
                    // True only when the top fragment is one of four device screens whose current
                    // LID equals the revoked one; any other top fragment leaves it false.
                    boolean isCanceledDeviceDisplay = false;
                    if (AppApplication.mTaskTopFragment != null) {
                        if (AppApplication.mTaskTopFragment instanceof DeviceAuthFragment) {
                            isCanceledDeviceDisplay = deviceLID.equals(((DeviceAuthFragment) AppApplication.mTaskTopFragment).getCurrentDeviceLID());
                        }
                        if (AppApplication.mTaskTopFragment instanceof DeviceInfoFragment) {
                            isCanceledDeviceDisplay = deviceLID.equals(((DeviceInfoFragment) AppApplication.mTaskTopFragment)
                                    .getCurrentDeviceLID());
                        }
                        if (AppApplication.mTaskTopFragment instanceof DeviceInfoChangeNameFragment) {
                            isCanceledDeviceDisplay = deviceLID.equals(((DeviceInfoChangeNameFragment) AppApplication.mTaskTopFragment)
                                    .getCurrentDeviceLID());
                        }
                        if (AppApplication.mTaskTopFragment instanceof DeviceManagerFragment) {
                            isCanceledDeviceDisplay = deviceLID.equals(((DeviceManagerFragment) AppApplication.mTaskTopFragment)
                                    .getCurrentDeviceLID());
                        }
                    }
                    if (isCanceledDeviceDisplay) { // 如果当前相应被删除,则需要等提示,并且结束界面
                        // If the top fragment or its activity has gone, the method returns without
                        // a dialog or an event.
                        if (AppApplication.mTaskTopFragment == null || AppApplication.mTaskTopFragment.getActivity() == null) {
                            return;
                        }
                        AppApplication.runUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String hint = String.format(ResUtil.getString(R.string.cancelled_this_device_auth_hint),
                                            cancelledAuthEvent.getShowDoCancelNickname());
                                    DialogUtil.showTextAndConfirmDialog(AppApplication.mTaskTopFragment.getActivity(), hint, new DialogUtil.OnConfimListener() {
                                        @Override
                                        public void onConfirm() {
                                            // Confirming closes the activity that shows the
                                            // revoked device and then posts CancelledAuthEvent;
                                            // this branch is the only one that posts it.
                                            if (AppApplication.mTaskTopFragment != null) {
                                                AppApplication.mTaskTopFragment.getActivity().finish();
                                            }
                                            EventBus.getDefault().post(cancelledAuthEvent);
                                        }
                                    }, false, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (AppApplication.mTaskTopActivity != null) {
                        // For other screens a notice is shown without closing anything; the delay
                        // passed to runUiThread is 3000 when on the login fragment or splash
                        // activity, and 0 otherwise.
                        int delayTime = 0;
                        if ((AppApplication.mTaskTopFragment instanceof LoginFragment) || (AppApplication.mTaskTopActivity != null && AppApplication.mTaskTopActivity instanceof SplashActivity)) {
                            delayTime = 3000;
                        }
                        AppApplication.runUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String hint = String.format(ResUtil.getString(R.string.cancelled_auth_hint), cancelledAuthEvent.getShowDoCancelNickname(), cancelledAuthEvent.getShowDevNickname());
                                try {
                                    DialogUtil.showTextAndConfirmDialog(AppApplication.mTaskTopActivity, hint, new DialogUtil.OnConfimListener() {
                                        @Override
                                        public void onConfirm() {
                                        }
                                    }, false, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, delayTime);
                    }
                }
            }
        };
        // Added only after any earlier instance was removed at the top of this method.
        ManagerFactory.getDeviceManager().addCancelledAuthListener(mCancelledAuthListener);
    }

    /**
     * Removes the listener but keeps the field set, so registering again removes it once more
     * before adding the new one.
     */
    public static void unRegistCancelledAuthListener() {
        if (mCancelledAuthListener != null) {
            ManagerFactory.getDeviceManager().removeCancelledAuthListener(mCancelledAuthListener);
        }
    }

    /**
     * Runs synchronously on the caller's thread; it starts an update from the signed-in account's
     * LID to the given device with both firmware entries and returns false only if the SDK throws.
     */
    public static boolean startFirmwareUpdate(String LID, final FirmwareUpdateInfo firmwareUpdateInfo, final FirmwareUpdateInfo secondFirmwareUpdateInfo) {
        boolean result = false;
        try {
            ManagerFactory.getDeviceManager().startFirmwareUpdate(ManagerFactory.getRosterManager().getLID(), LID,
                    firmwareUpdateInfo, secondFirmwareUpdateInfo);
            result = true;
        } catch (LinkusException e1) {
            result = false;
            e1.printStackTrace();
        }
        return result;
    }
}
