/*
 * Login screen that prefills saved credentials, lets the user show or hide the password, and sends
 * a login request whose outcome arrives asynchronously. doLogin reads the fields, shows a loading
 * dialog, calls AlnetroApi.login and locks the inputs. The result comes through two listeners
 * added to the connection manager. The error listener unlocks the inputs and shows a toast. The
 * success listener saves the credentials, sets the login-log flag, starts MainActivity with uid
 * and token, and posts LoginSucceedEvent. The fragment is itself registered on EventBus and
 * finishes when that event arrives. Listeners and the bus subscription are removed in onDestroy.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.LoginSucceedEvent;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.listener.StatisticLoginSucceedListener;
import cn.lorlemex.powerstrip.ui.BaseFragment;
import cn.lorlemex.powerstrip.ui.activity.CheckHasLoginLogActivity;
import cn.lorlemex.powerstrip.ui.activity.MainActivity;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.powerstrip.ui.widget.ExtEditText;
import cn.lorlemex.powerstrip.ui.widget.LimitClickOnClickListener;
import cn.lorlemex.seaingapi.AlnetroApi;
import cn.lorlemex.utils.LinkusExceptionUtil;
import cn.lorlemex.utils.LogUtil;
import cn.lorlemex.utils.NetworkUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.listener.ErrorListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class LoginFragment extends BaseFragment {
    /**
     * Argument keys read in onCreate. Their values are replaced by the field contents when doLogin
     * runs.
     */
    public static final String KEY_LOGIN_NAME = "userNameKey", KEY_LOGIN_PASSWORD = "passwordKey";
    /**
     * False at start, matching the hidden-password input type. It is flipped after every tap on
     * the right-hand drawable.
     */
    private boolean mShowPassword;
    private EditText mEtPhone;
    private ExtEditText mEtPassword;
    private TextView mTvLogin;
    private TextView mTvRegister;
    private Dialog mDialog;
    /**
     * Credentials of the latest attempt. The success listener saves these, so doLogin must set
     * them before calling login.
     */
    private String mUser, mPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy. This registration is what routes
        // LoginSucceedEvent to onEventMainThread.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            mUser = getArguments().getString(KEY_LOGIN_NAME, "");
            mPassword = getArguments().getString(KEY_LOGIN_PASSWORD, "");
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CommonTitleBar titleBar = (CommonTitleBar) view.findViewById(R.id.title_layout);
        titleBar.setLeftBtnOnclickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backPressed();
            }
        });
        titleBar.setTitleBarBackgroundResource(0);
        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtPassword = (ExtEditText) findViewById(R.id.et_password);
        mTvLogin = (TextView) findViewById(R.id.tv_login);
        // Prefills from the stored account. The cursor is moved to the end of the username so
        // typing appends to it.
        if (PreferenceManager.hasLocalAccount()) {
            String username = PreferenceManager.getLocalUsername();
            if (!TextUtils.isEmpty(username)) {
                mEtPhone.setText(username);
                mEtPhone.setSelection(username.length());
            }
            mEtPassword.setText(PreferenceManager.getLocalPassword());
        }
        mTvRegister = (TextView) findViewById(R.id.tv_register);
        mEtPassword.setDrawableRightListener(new ExtEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                if (!mShowPassword) {
                    mEtPassword.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.lock, 0, R.mipmap.view, 0);
                    // The visible-password variation shows the text. setSelection afterwards puts
                    // the cursor back at the end after the input type change.
                    mEtPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mEtPassword.setSelection(mEtPassword.length());
                } else {
                    mEtPassword.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.lock, 0, R.mipmap.no_view, 0);
                    mEtPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                    mEtPassword.setSelection(mEtPassword.length());
                }
                mShowPassword = !mShowPassword;
            }
        });
        ImageView tipImg = (ImageView) findViewById(R.id.bubble_tip);
        TextView tvExtraEnter = (TextView) findViewById(R.id.tv_extra_enter);
        // Added here and removed in onDestroy. These listeners, not any return value of
        // AlnetroApi.login, report the login outcome.
        ManagerFactory.getConnectionManager().addLoginErrorListener(mLoginErrorListener);
        ManagerFactory.getConnectionManager().addLoginSuccessListener(mLoginSuccessListener);

        tipImg.setImageResource(R.mipmap.hi);
        tvExtraEnter.setVisibility(View.VISIBLE);
        tvExtraEnter.setText(ResUtil.getString(R.string.forget_pwd));

        // The register link shows only when the host activity was started with the first-fragment
        // extra. A missing extra counts as false.
        boolean isFirstFrag = getActivity().getIntent().getBooleanExtra(CheckHasLoginLogActivity.EXTRA_KEY_IS_FIRST_FRAGMENT, false);
        if (!isFirstFrag) {
            mTvRegister.setVisibility(View.GONE);
        } else {
            mTvRegister.setVisibility(View.VISIBLE);
        }
        tvExtraEnter.setOnClickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                startFragment(RetrievePasswordFragment.class);
            }
        });
        mTvLogin.setOnClickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                doLogin();
            }
        });

        mTvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(RegisterFragment.class);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register_login;
    }

    /**
     * Null-tolerant. Turning off focus and clicks keeps the fields and button locked while an
     * attempt is pending, and the error listener turns them back on.
     */
    private void toggleAbility(TextView et, boolean editable) {
        if (et != null) {
            if (editable) {
                et.setFocusable(true);
                et.setFocusableInTouchMode(true);
                et.setClickable(true);
            } else {
                et.setFocusable(false);
                et.setFocusableInTouchMode(false);
                et.setClickable(false);
            }
        }
    }


    private void doLogin() {
        // Skips silently if the views have not been bound yet.
        if (mEtPhone != null && mEtPassword != null && mTvLogin != null) {
            mUser = mEtPhone.getText().toString();
            mPassword = mEtPassword.getText().toString();
            // Dialog first, then the request. Either listener dismisses it when the outcome
            // arrives.
            mDialog = DialogUtil.showLoadingDialog(getActivity());
            AlnetroApi.login(mUser, mPassword);
            toggleAbility(mEtPhone, false);
            toggleAbility(mEtPassword, false);
            toggleAbility(mTvLogin, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ManagerFactory.getConnectionManager().removeLoginErrorListener(mLoginErrorListener);
        ManagerFactory.getConnectionManager().removeLoginSuccessListener(mLoginSuccessListener);
        EventBus.getDefault().unregister(this);
    }


    /**
     * May be called off the main thread, so all view and toast work is posted with runOnUiThread.
     */
    private ErrorListener mLoginErrorListener = new ErrorListener() {
        @Override
        public void onError(final LinkusException e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialog != null) {
                        try {
                            mDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    toggleAbility(mEtPhone, true);
                    toggleAbility(mEtPassword, true);
                    toggleAbility(mTvLogin, true);
                    // With no network the user sees a generic no-connection message. Otherwise the
                    // message comes from the exception.
                    if (NetworkUtil.getNetworkType(getActivity()) == NetworkUtil.TYPE_NONE) {
                        ToastUtil.shortToast(R.string.no_connection);
                    } else {
                        ToastUtil.shortToast(getContext(), LinkusExceptionUtil.getErrMsg(e));
                    }
                }
            });
        }
    };


    /**
     * afterStatics is given a uid, but the uid and token forwarded to MainActivity are re-read
     * from the connection manager below.
     */
    private StatisticLoginSucceedListener<String> mLoginSuccessListener = new StatisticLoginSucceedListener<String>(getContext()) {

        @Override
        public void afterStatics(String uid) {
            // Local data is reset before the new credentials and the login-log flag are stored.
            AlnetroApi.resetLocalData();
            LogUtil.d("loginSuccess:" + uid);
            PreferenceManager.saveUsernameAndPwd(mUser, mPassword);
            // The flag is stored in CheckHasLoginLogActivity's preference file under its
            // KEY_HASLOING_LOG key.
            PreferenceManager.getInstance(getActivity(), CheckHasLoginLogActivity.SP_NAME).
                    putSharedBoolean(CheckHasLoginLogActivity.KEY_HASLOING_LOG, true);
            try {
                uid = ManagerFactory.getConnectionManager().getUid();
                String token = ManagerFactory.getConnectionManager().getToken();
                boolean isLogin = ManagerFactory.getConnectionManager().isLogin();
                LogUtil.d("uid:" + uid + ", isLogin:" + isLogin);
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("token", token);
                startActivity(intent);
                // Posted after MainActivity is started. This fragment receives the event in
                // onEventMainThread and finishes.
                EventBus.getDefault().post(new LoginSucceedEvent());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the try, so the dialog is dismissed even if starting MainActivity throws.
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    };

    /**
     * EventBus delivers onEventMainThread handlers on the main thread, so finish can be called
     * directly.
     */
    public void onEventMainThread(LoginSucceedEvent event) {
        finish();
    }
}
