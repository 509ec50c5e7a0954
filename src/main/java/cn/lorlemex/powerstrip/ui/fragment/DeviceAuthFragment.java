/*
 * Shows the accounts authorized on one device and lets that device's owner invite a mobile number,
 * cancel an authorization or edit one. The device arrives as a Serializable RosterItem in the
 * arguments. getBundleData checks it and then fills the page from the memory cache, from a new
 * getAuthedUsers request, or, while DeviceManager already has a request running for the same LID,
 * from a later FindAuthedUsersEvent. The list mAuthedUsers is shared by the success pager and the
 * memory cache, and cancelAuth and onEidtAuth change it and write it back. mIsLoadingAuthedUsers
 * stops overlapping fetches, and mIsAuthorization marks the reload that follows a successful
 * invite.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.CancelledAuthEvent;
import cn.lorlemex.powerstrip.event.FindAuthedUsersEvent;
import cn.lorlemex.powerstrip.helper.CacheManager;
import cn.lorlemex.powerstrip.helper.DeviceManager;
import cn.lorlemex.powerstrip.helper.LoginManager;
import cn.lorlemex.powerstrip.ui.BaseTitleFragment;
import cn.lorlemex.powerstrip.ui.pager.DeviceAuthEmptyPager;
import cn.lorlemex.powerstrip.ui.pager.DeviceAuthErrorPager;
import cn.lorlemex.powerstrip.ui.pager.DeviceAuthSuccessPager;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.powerstrip.ui.widget.SwitchView;
import cn.lorlemex.utils.LogUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.StatisticsUtil;
import cn.lorlemex.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.AuthedUser;
import net.alnetro.linkus.sdk.bean.RosterItem;

public class DeviceAuthFragment extends BaseTitleFragment {

    public static final String BUNDLE_KEY_MY_DEVICE_INFO = "mMyDeviceInfo";
    /**
     * Arguments key under which the caller stores the RosterItem. getBundleData reads it back with
     * getSerializable.
     */
    public static final String BUNDLE_KEY_ROSTER_ITEM = "mDevice";
    /**
     * These toast texts are resolved through ResUtil once, when the class is initialized, not on
     * each use.
     */
    public static final String TOAST_SEND_AUTH_SUCCESS = ResUtil.getString(R.string.send_auth_success);
    public static final String TOAST_SEND_AUTH_FAILURE = ResUtil.getString(R.string.send_auth_failure);
    public static final String TOAST_CANCLE_AUTH_SUCCESS = ResUtil.getString(R.string.cancle_auth_success);
    public static final String TOAST_CANCLE_AUTH_FAILURE = ResUtil.getString(R.string.cancle_auth_failure);
    public static final String TOAST_EDIT_AUTH_SUCCESS = ResUtil.getString(R.string.auth_success);
    public static final String TOAST_EDIT_AUTH_FAILURE = ResUtil.getString(R.string.auth_failure);
    public static final String TOAST_NO_OWNER = ResUtil.getString(R.string.not_owner);

    /**
     * Stays null until getBundleData reads the arguments; checkDevice gates every network action
     * on it being set and owned.
     */
    private RosterItem mDevice;

    /**
     * The root content view, which switches between the loading, error, empty and success pages.
     */
    private SwitchView mSwitchView;
    private DeviceAuthErrorPager mErrorPager;
    private DeviceAuthEmptyPager mEmptyPager;
    private DeviceAuthSuccessPager mSuccessPager;

    private Runnable reloadAfterInviteRunnable;

    /**
     * True while a getAuthedUsers request is in flight. Both callbacks clear it, and
     * getAuthUserList returns early while it is set, so repeated refresh taps start only one
     * request.
     */
    private boolean mIsLoadingAuthedUsers = false;
    /**
     * Set only by reloadAfterInviteRunnable and reset by whichever callback of the next fetch
     * runs; it makes an empty result after an invite show the not-found dialog.
     */
    private boolean mIsAuthorization = false;
    /**
     * The same list object is passed to the success pager's refreshView and stored in the memory
     * cache.
     */
    private List<AuthedUser> mAuthedUsers = new ArrayList<>();

    /**
     * Holds the running fetch; onDestroyView only drops the reference.
     */
    private AsyncTask mGetAuthedUsersTask;
    private AsyncTask mSetAuthTask;

    @Override
    protected int getContentViewID() {
        // initSwitchView casts the content view to SwitchView, so this layout's root must be a
        // SwitchView.
        return R.layout.fragment_device_auth;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the page-view statistics event once per fragment creation.
        StatisticsUtil.onEvent(getContext(),"pv_device_auth");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleBar();
        // initSwitchView must run before showPage and getBundleData, because both use mSwitchView
        // and the pagers it creates.
        initSwitchView();
        mSwitchView.showPage(SwitchView.SwitchViewState.LOADING);
        // Registering before getBundleData lets a FindAuthedUsersEvent from an already running
        // fetch reach this fragment.
        EventBus.getDefault().register(this);

        getBundleData();
    }

    /**
     * Picks the first page: ERROR if logged out, if the arguments or device are missing, or if the
     * device is not owned. For an owned device with no fetch running it uses the cached list if
     * one exists and starts a fetch otherwise.
     */
    private void getBundleData() {
        LoginManager.LoginState state = LoginManager.checkIsLogin();
        if(!state.equals(LoginManager.LoginState.LOGIN)){
            mSwitchView.showPage(SwitchView.SwitchViewState.ERROR);
        }else {
            if (getArguments() == null){
                ToastUtil.shortToast(R.string.choose_device);
                mSwitchView.showPage(SwitchView.SwitchViewState.ERROR);
            }else {
                mDevice = (RosterItem) getArguments().getSerializable(BUNDLE_KEY_ROSTER_ITEM);
                if(mDevice == null){
                    ToastUtil.shortToast(R.string.choose_device);
                    mSwitchView.showPage(SwitchView.SwitchViewState.ERROR);
                }else {
                    if(mDevice.auth != 1){//等于1才是设备拥有者
                        ToastUtil.shortToast(TOAST_NO_OWNER);
                        mSwitchView.showPage(SwitchView.SwitchViewState.ERROR);
                    }else {
                        // If DeviceManager is already fetching for this LID, no second request is
                        // made.
                        if(!DeviceManager.runningGetAuthedUsers.contains(mDevice.LID)){
                            List<AuthedUser> authedUsers = null;
                            try {
                                // The key is the LID plus the fixed suffix, e.g. LID "abc" gives
                                // "abcgetAuthedUsers"; cancelAuth and onEidtAuth write the same
                                // key. Any exception from the lookup or the cast is swallowed and
                                // leaves authedUsers null, so it falls back to a fetch.
                                authedUsers = (List<AuthedUser>)
                                        CacheManager.getObjectFromMemCache(mDevice.LID + "getAuthedUsers");
                            }catch (Exception e){

                            }
                            if (authedUsers != null){
                                LogUtil.d("isGetAuthedUsersRunning-->从内存中获取");
                                // An empty cached list shows the empty page without any request.
                                if(authedUsers.size() == 0){
                                    mSwitchView.showPage(SwitchView.SwitchViewState.EMPTY);
                                }else{
                                    mAuthedUsers.addAll(authedUsers);
                                    mSuccessPager.refreshView(mAuthedUsers);
                                    mSwitchView.showPage(SwitchView.SwitchViewState.SUCCESS);
                                }
                            }else{
                                getAuthUserList();
                            }
                        }else{
                            // Nothing else happens here; the page stays on LOADING until a
                            // FindAuthedUsersEvent for this LID arrives.
                            LogUtil.d("isGetAuthedUsersRunning-->"+mDevice.LID +"--" +DeviceManager.runningGetAuthedUsers.contains(mDevice.LID));
                        }
                    }
                }
            }
        }
    }

    private void initSwitchView(){
        mSwitchView = (SwitchView) mContentView;
        mErrorPager = new DeviceAuthErrorPager(mActivity);
        // Tapping the error pager's auth icon opens the phone-number dialog, and the confirmed
        // text goes straight to auth.
        mErrorPager.setIvAuthOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showInputMoblieDialog(getActivity(),
                        ResUtil.getString(R.string.dialog_input_phone_num_title),
                        ResUtil.getString(R.string.dialog_input_phone_num_hint),
                        ResUtil.getString(R.string.dialog_input_phone_num_error_hint),
                        new DialogUtil.OnInputDialogConfimListener() {
                            @Override
                            public void onConfirm(String inputText) {
                                auth(inputText);
                            }
                        });
            }
        });
        // Retry goes through getAuthUserList, so it obeys the login, device and in-flight checks.
        mErrorPager.setIvRetryOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthUserList();
            }
        });

        mEmptyPager = new DeviceAuthEmptyPager(this);
        mSuccessPager = new DeviceAuthSuccessPager(mActivity,this);

        // Each pager's view is registered with SwitchView, and later showPage calls choose which
        // one is visible.
        mSwitchView.setErrorView(mErrorPager.getContentView());
        mSwitchView.setEmptyView(mEmptyPager.getContentView());
        mSwitchView.setSuccessView(mSuccessPager.getContentView());
    }

    private void setTitleBar(){
        mTitleBar.setTitleTxt(ResUtil.getString(R.string.title_device_auth));
        mTitleBar.setRightButtonImg(R.mipmap.refresh_white);

        mTitleBar.setRightBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppApplication.cancelRunnable(null);
                // Refresh uses the same guarded fetch, so a tap while a request is running starts
                // nothing.
                getAuthUserList();
            }
        });
    }

    /**
     * Invites authMobile to control the device. It does nothing if not logged in, and only shows a
     * toast if checkDevice fails. A true result shows a toast and schedules the reload; a false
     * result or a failure shows a toast and returns SwitchView to the state it reports from
     * getLastState.
     */
    public void auth(String authMobile){
        LoginManager.LoginState state = LoginManager.checkIsLogin();
        if(state ==  LoginManager.LoginState.LOGIN){
            if (!checkDevice()) return;
            mSwitchView.showPage(SwitchView.SwitchViewState.LOADING);
            DeviceManager.inviteControlDevice("",mDevice.LID, authMobile, new DeviceManager.OnResultListener<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    if(result == true){
                        ToastUtil.shortToast(TOAST_SEND_AUTH_SUCCESS);

                        mSwitchView.showPage(SwitchView.SwitchViewState.LOADING);
                        mEmptyPager.refreshView();
                        // The list is reloaded 1500 ms after a successful invite, through
                        // reloadAfterInviteRunnable, which also sets mIsAuthorization.
                        AppApplication.runUiThread(reloadAfterInviteRunnable, 1500);
                    }else{
                        ToastUtil.shortToast(TOAST_SEND_AUTH_FAILURE);
                        mSwitchView.showPage(mSwitchView.getLastState());
                    }
                }

                @Override
                public void onFailure(LinkusException e) {
                    ToastUtil.shortToast(TOAST_SEND_AUTH_FAILURE);
                    mSwitchView.showPage(mSwitchView.getLastState());
                }
            });

            // The success callback posts whatever reloadAfterInviteRunnable holds at the moment it
            // runs. This assignment must therefore be in place before the invite result arrives.
            reloadAfterInviteRunnable = new Runnable() {
                @Override
                public void run() {
                    mIsAuthorization = true;
                    getAuthUserList();
                }
            };
        }
    }

    /**
     * Any exception, including a null authedUser throwing on .uid, is swallowed and the method
     * ends quietly. A false result only shows a toast, and a failure returns to the success page
     * without a toast.
     */
    public void cancelAuth(final AuthedUser authedUser){

        try {
            final String uid = authedUser.uid;

            LoginManager.LoginState state = LoginManager.checkIsLogin();
            if(!state.equals(LoginManager.LoginState.LOGIN)){
                mSwitchView.showPage(SwitchView.SwitchViewState.ERROR);
            }else{
                if (!checkDevice()) return;

                mSwitchView.showPage(SwitchView.SwitchViewState.LOADING);

                DeviceManager.cancelAuth(uid, mDevice.LID,new DeviceManager.OnResultListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // SUCCESS is shown first in every case and is then replaced by EMPTY if
                        // the removal leaves no users.
                        mSwitchView.showPage(SwitchView.SwitchViewState.SUCCESS);
                        if(result){
                            ToastUtil.shortToast(TOAST_CANCLE_AUTH_SUCCESS);
                            // remove matches by AuthedUser.equals; the list is then cached again
                            // so a later getBundleData for this device sees the removal.
                            mAuthedUsers.remove(authedUser);
                            if (mAuthedUsers.size() == 0) {
                                mSwitchView.showPage(SwitchView.SwitchViewState.EMPTY);
                            }else{
                                mSuccessPager.refreshView(mAuthedUsers);
                            }

                            CacheManager.addObjectToMemoryCache(mDevice.LID + "getAuthedUsers",mAuthedUsers);
                        }else {
                            ToastUtil.shortToast(TOAST_CANCLE_AUTH_FAILURE);
                        }
                    }

                    @Override
                    public void onFailure(LinkusException e) {
                        mSwitchView.showPage(SwitchView.SwitchViewState.SUCCESS);
                    }
                });
            }
        }catch (Exception e){

        }

    }

    /**
     * Same flow as cancelAuth, but a true result changes the auth field of the given user in place
     * instead of removing it, then refreshes and re-caches the list.
     */
    public void onEidtAuth(final AuthedUser authedUser){
        try {
            final String uid = authedUser.uid;

            LoginManager.LoginState state = LoginManager.checkIsLogin();
            if(!state.equals(LoginManager.LoginState.LOGIN)){
                mSwitchView.showPage(SwitchView.SwitchViewState.ERROR);
            }else{
                if (!checkDevice()) return;

                mSwitchView.showPage(SwitchView.SwitchViewState.LOADING);

                DeviceManager.editAuth(uid, mDevice.LID,new DeviceManager.OnResultListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        mSwitchView.showPage(SwitchView.SwitchViewState.SUCCESS);
                        if(result){
                            ToastUtil.shortToast(TOAST_EDIT_AUTH_SUCCESS);

                            // The change is made on the passed object itself, so the pager shows
                            // it only if that object is an element of mAuthedUsers.
                            authedUser.auth = 2;

                            // Editing does not change the list size, so this gives EMPTY only if
                            // the list was already empty.
                            if (mAuthedUsers.size() == 0) {
                                mSwitchView.showPage(SwitchView.SwitchViewState.EMPTY);
                            }else{
                                mSuccessPager.refreshView(mAuthedUsers);
                            }

                            CacheManager.addObjectToMemoryCache(mDevice.LID + "getAuthedUsers",mAuthedUsers);
                        }else {
                            ToastUtil.shortToast(TOAST_EDIT_AUTH_FAILURE);
                        }
                    }

                    @Override
                    public void onFailure(LinkusException e) {
                        mSwitchView.showPage(SwitchView.SwitchViewState.SUCCESS);
                    }
                });
            }
        }catch (Exception e){

        }

    }

    /**
     * Checks run in this order: login, then device, then the in-flight flag. A logged-out user
     * therefore still gets the error page while a request is running.
     */
    private synchronized void getAuthUserList(){
        //未登录
        if (LoginManager.checkIsLogin() != LoginManager.LoginState.LOGIN) {
            mSwitchView.showPage(SwitchView.SwitchViewState.ERROR);
            return;
        }

        if (!checkDevice()) return;

        //正在获取中则不重复请求
        if (mIsLoadingAuthedUsers) return;

        mIsLoadingAuthedUsers = true;

        mSwitchView.showPage(SwitchView.SwitchViewState.LOADING);

        //获取设备已授权用户列表
        mGetAuthedUsersTask = DeviceManager.getAuthedUsers(mDevice.LID, new DeviceManager.OnResultListener<List<AuthedUser>>() {
            @Override
            public void onSuccess(List<AuthedUser> authedUsers) {
                // Clearing before checking the result means an empty or null result also empties
                // the shared list.
                mAuthedUsers.clear();

                if (authedUsers == null || authedUsers.size() == 0) {
                    mSwitchView.showPage(SwitchView.SwitchViewState.EMPTY);

                    // The not-found dialog appears only when the fetch came from the post-invite
                    // reload and SwitchView reports EMPTY as its last state.
                    if(mSwitchView.getLastState() == SwitchView.SwitchViewState.EMPTY && mIsAuthorization){
                        DialogUtil.showTextAndConfirmDialog(getActivity(),
                                ResUtil.getString(R.string.dialog_not_found_hint),null);
                    }
                } else {
                    if (authedUsers.size() > 0) {
                        mAuthedUsers.addAll(authedUsers);
                        mSuccessPager.refreshView(mAuthedUsers);
                        mSwitchView.showPage(SwitchView.SwitchViewState.SUCCESS);
                    }
                }

                // Both flags are reset in both callbacks, so a failed request does not block later
                // refreshes or carry the invite flag into them.
                mIsLoadingAuthedUsers = false;
                mIsAuthorization = false;

            }

            @Override
            public void onFailure(LinkusException e) {
                LogUtil.e("getAuthedUsers error:code=" + e.getCode());
                mSwitchView.showPage(SwitchView.SwitchViewState.ERROR);
                ToastUtil.shortToast(R.string.get_authed_users_failure);

                mIsLoadingAuthedUsers = false;
                mIsAuthorization = false;
            }
        });
    }

    /**
     * Returns true only when mDevice is set and its auth is 1. For example, auth 0 shows the
     * not-owner toast and returns false, and a null device shows the choose-device toast.
     */
    private boolean checkDevice(){
        if(mDevice != null){
            if(mDevice.auth != 1){
                ToastUtil.shortToast(TOAST_NO_OWNER);
                return false;
            }
        }else if(mDevice == null){
            ToastUtil.shortToast(R.string.choose_device);
            return false;
        }

        return true;
    }

    public String getCurrentDeviceName(){
        // Falls back to the default name when there is no device or its name is null or empty.
        return (mDevice != null && !TextUtils.isEmpty(mDevice.name)) ? mDevice.name : ResUtil.getString(R.string.default_device_name);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mGetAuthedUsersTask != null) {
            mGetAuthedUsersTask = null;
        }
        // Matches the register call in onActivityCreated, so no events are delivered after the
        // view is gone.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread when an authorization is cancelled for this device's LID. It
     * finishes the activity when AppApplication.isTaskTopActivity returns false, and any
     * exception, such as a detached fragment with no activity, is swallowed.
     */
    public void onEventMainThread(CancelledAuthEvent cancelledAuthEvent) {
        if (cancelledAuthEvent != null && null != mDevice && mDevice.LID.equals(cancelledAuthEvent.getDeviceLID())) {
            try{
                if (!AppApplication.isTaskTopActivity(getActivity()))
                    getActivity().finish();
            }catch (Exception e){}

        }
    }

    /**
     * Finishes the wait that getBundleData leaves when a fetch is already running. Events for
     * other LIDs are ignored, a true result shows EMPTY or SUCCESS by list size, and a false
     * result shows ERROR. It does not touch mIsLoadingAuthedUsers.
     */
    public void onEventMainThread(FindAuthedUsersEvent findAuthedUsersEvent){
        LogUtil.d("onEventMainThread-->"+findAuthedUsersEvent);

        if(mDevice != null && mDevice.LID != null && mDevice.LID.equals(findAuthedUsersEvent.getDeviceLID())){

            LogUtil.d("onEventMainThread-->LID = LID");

            if(findAuthedUsersEvent.getResult()){
                if(findAuthedUsersEvent.getAuthedUsers().size() == 0){
                    mSwitchView.showPage(SwitchView.SwitchViewState.EMPTY);
                }else{
                    // The users from the event replace those in mAuthedUsers.
                    mAuthedUsers.clear();
                    mAuthedUsers.addAll(findAuthedUsersEvent.getAuthedUsers());
                    mSuccessPager.refreshView(mAuthedUsers);
                    mSwitchView.showPage(SwitchView.SwitchViewState.SUCCESS);
                }
            }else{
                mSwitchView.showPage(SwitchView.SwitchViewState.ERROR);
            }
        }
    }

    public String getCurrentDeviceLID(){
        // Returns an empty string, not null, when no device is set.
        return mDevice != null ? mDevice.LID : "";
    }

}
