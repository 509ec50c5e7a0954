/*
 * Drives a password-reset screen built on the register/login layout: the user enters a phone
 * number, asks for an SMS code, then submits the code with a new password. Asking for a code
 * disables the button and, on success, starts a 60-second countdown before it can be pressed
 * again. A successful reset is followed by a login with the same phone and password. The result of
 * that login comes back through connection-manager listeners that are added in onCreate and
 * removed in onDestroy. On success the credentials are saved, MainActivity is opened and a
 * LoginSucceedEvent is posted, which this fragment also receives and uses to finish itself.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlemex.powerstrip.AppApplication;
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
import cn.lorlemex.seaingapi.ResponseListener;
import cn.lorlemex.seaingapi.AlnetroApi;
import cn.lorlemex.utils.LogUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.ToastUtil;

import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.listener.ErrorListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePasswordFragment extends BaseFragment {

    private EditText mEtPhone;
    private ExtEditText mEtPassword;
    private TextView mTvGetSmsCode;
    private TextView mTvLogin;
    /**
     * False means the password is masked; each tap on the field's right drawable flips it.
     */
    private boolean mShowPassword;
    /**
     * Created only after the server accepts an SMS request; onDestroy cancels it so onTick stops
     * writing to the label.
     */
    CountDownTimer countDownTimer;
    /**
     * Set when the submit button is pressed; finishLoadingDialog dismisses it and clears the
     * reference.
     */
    private Dialog mLoadingDialog;
    /**
     * Phone and password are copied at submit time so the login-success listener can save exactly
     * the values that were sent, after both asynchronous calls return.
     */
    private String mMobile;
    private String mPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These registrations are undone in onDestroy; the EventBus registration is what lets
        // onEventMainThread receive LoginSucceedEvent.
        EventBus.getDefault().register(this);
        ManagerFactory.getConnectionManager().addLoginErrorListener(mLoginErrorListener);
        ManagerFactory.getConnectionManager().addLoginSuccessListener(mLoginSuccessListener);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CommonTitleBar titleBar = (CommonTitleBar) view.findViewById(R.id.title_layout);
        titleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });
        titleBar.setTitleTxt(ResUtil.getString(R.string.retrieve_password));
        titleBar.setTitleBarBackgroundResource(0);

        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtPassword = (ExtEditText) findViewById(R.id.et_password);
        mTvLogin = (TextView) findViewById(R.id.tv_login);
        mEtPassword = (ExtEditText) findViewById(R.id.et_password);

        // Tapping the right drawable switches between plain and masked input and swaps the eye
        // icon to match. Changing the input type moves the cursor, so it is put back at the end in
        // both branches.
        mEtPassword.setDrawableRightListener(new ExtEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                if (!mShowPassword) {
                    mEtPassword.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.lock, 0, R.mipmap.view, 0);
                    mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    //设置焦点移动到输入框最后
                    mEtPassword.setSelection(mEtPassword.length());
                } else {
                    mEtPassword.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.lock, 0, R.mipmap.no_view, 0);
                    mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    //设置焦点移动到输入框最后
                    mEtPassword.setSelection(mEtPassword.length());
                }
                // The flag is flipped after the branch, so the next tap takes the other branch.
                mShowPassword = !mShowPassword;
            }
        });

        // The shared layout is adapted for this screen: the bubble image is replaced, the
        // extra-entry text is hidden and the SMS-code row is shown.
        ImageView tipImg = (ImageView) findViewById(R.id.bubble_tip);
        TextView tvExtraEnter = (TextView) findViewById(R.id.tv_extra_enter);
        tipImg.setImageResource(R.mipmap.donot_worry);
        tvExtraEnter.setVisibility(View.GONE);

        LinearLayout llSmsCode = (LinearLayout) findViewById(R.id.ll_sms_code);
        llSmsCode.setVisibility(View.VISIBLE);
        mTvGetSmsCode = (TextView) findViewById(R.id.tv_get_sms_code);
        mTvGetSmsCode.setOnClickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                final String phone = mEtPhone.getText().toString();
                // An empty phone number only shows a toast; the button stays enabled and no
                // request is sent.
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.shortToast(getContext(), ResUtil.getString(R.string.phone_num_empty));
                } else {
                    // The button is disabled before the request so repeated taps cannot send
                    // again. It is enabled again by a failure path or by the countdown's onFinish.
                    mTvGetSmsCode.setEnabled(false);
                    doSendSms(phone);
                }
            }
        });

        mTvLogin.setBackgroundResource(R.drawable.comfirm_btn);
        mTvLogin.setOnClickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                mLoadingDialog = DialogUtil.showLoadingDialog(getActivity());
                doRetrievePassword();
            }
        });
    }

    private void finishLoadingDialog(){
        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        }catch (Exception e){
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        ManagerFactory.getConnectionManager().removeLoginErrorListener(mLoginErrorListener);
        ManagerFactory.getConnectionManager().removeLoginSuccessListener(mLoginSuccessListener);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register_login;
    }

    private void doSendSms(String phone) {
        // The label reads as sending until one of the listener callbacks replaces it.
        mTvGetSmsCode.setText(R.string.send_in);
        ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                super.onErrorResponse(volleyError);
                mTvGetSmsCode.setEnabled(true);
                mTvGetSmsCode.setText(R.string.send_failure);
            }

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // getString throws JSONException if either key is missing, which skips
                        // both branches; the catch then re-enables the button as a failure.
                        String err = response.getString("err");
                        String msg = response.getString("msg");
                        // Only an err value of "0" counts as success; any other value, including
                        // an empty one, takes the failure branch.
                        if (!TextUtils.isEmpty(err) && "0".equals(err)) {
                            LogUtil.d("send sms errCode:" + err);
                            // Runs for 60,000 ms and ticks every 1,000 ms, so the label counts
                            // down about once a second before onFinish offers a resend.
                            countDownTimer = new CountDownTimer(60 * 1000, 1000) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Integer division truncates the remaining time, so 59,400 ms
                                    // shows as "59" followed by the countdown text.
                                    mTvGetSmsCode.setText(millisUntilFinished / 1000 + ResUtil
                                            .getString(R.string.count_down_timer));
                                }

                                @Override
                                public void onFinish() {
                                    mTvGetSmsCode.setText(R.string.resend);
                                    mTvGetSmsCode.setEnabled(true);
                                }
                            };
                            countDownTimer.start();
                        } else {
                            // On server rejection the button is enabled again, and the server's
                            // msg is shown only when it is not empty.
                            mTvGetSmsCode.setEnabled(true);
                            mTvGetSmsCode.setText(R.string.send_failure);

                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtil.shortToast(getContext(), msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mTvGetSmsCode.setEnabled(true);
                        mTvGetSmsCode.setText(R.string.send_failure);
                    }
                } else {
                    // A null body re-enables the button and shows the failure label.
                    mTvGetSmsCode.setEnabled(true);
                    mTvGetSmsCode.setText(R.string.send_failure);
                }
            }
        };
        AlnetroApi.resetPwdSms(phone, listener);
    }

    private void doRetrievePassword() {
        // The SMS-code field is looked up on each submit instead of being kept in a field.
        EditText etSms = (EditText) findViewById(R.id.et_sms_code);
        // This early return still closes the loading dialog that the click opened.
        if (mEtPhone == null || mEtPassword == null
                || etSms == null) {
            finishLoadingDialog();
            return;
        }
        mMobile = mEtPhone.getText().toString();
        String smsCode = etSms.getText().toString();
        mPassword = mEtPassword.getText().toString();
        // A password is accepted only with 7 or more characters: an empty or 6-character password
        // shows the too-short toast and closes the dialog.
        if (TextUtils.isEmpty(mPassword) || mPassword.length() <= 6) {
            ToastUtil.shortToast(getContext(), R.string.password_short);
            finishLoadingDialog();
            return;
        }
        // The new password is passed for both password parameters. The SMS code is not checked
        // locally, so an empty code still reaches the server.
        AlnetroApi.resetPwd(smsCode, mPassword, mPassword, mMobile, new ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                super.onErrorResponse(volleyError);
                finishLoadingDialog();
            }

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        String err = response.getString("err");
                        String msg = response.getString("msg");
                        if(!TextUtils.isEmpty(err) && "0".equals(err)) {
                            // On success the loading dialog is left open. A login is started with
                            // the saved phone and password, and the login listeners close the
                            // dialog.
                            ToastUtil.shortToast(getContext(), R.string.modify_success);
                            AlnetroApi.login(mMobile, mPassword);
                        }else {
                            // On rejection the server's msg is shown if present, and the dialog is
                            // closed so the user can try again.
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtil.shortToast(getContext(), msg);
                            }
                            finishLoadingDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finishLoadingDialog();
                    }
                }
            }
        });
    }

    /**
     * Handles a login failure by leaving this screen. The work is posted to the UI thread because
     * it touches the activity, fragment navigation and the dialog.
     */
    private ErrorListener mLoginErrorListener = new ErrorListener() {
        @Override
        public void onError(final LinkusException e) {
            AppApplication.runUiThread(new Runnable() {
                @Override
                public void run() {
                    // getActivity() is null if the fragment has been detached by the time this
                    // runs; there is then no screen left to close.
                    if (getActivity() == null) {
                        return;
                    }
                    // The flag defaults to false when the extra is absent, which finishes this
                    // fragment. When it is true, LoginFragment is started instead.
                    boolean isFirstFrag = getActivity().getIntent().
                            getBooleanExtra(CheckHasLoginLogActivity.EXTRA_KEY_IS_FIRST_FRAGMENT, false);
                    if(!isFirstFrag) {
                        RetrievePasswordFragment.this.finish();
                    }else{
                        startFragment(LoginFragment.class);
                    }
                    finishLoadingDialog();
                }
            });
        }
    };

    /**
     * Runs after a successful login. It saves the credentials, marks the has-login flag, opens
     * MainActivity with uid and token, and posts LoginSucceedEvent.
     */
    private StatisticLoginSucceedListener<String> mLoginSuccessListener = new StatisticLoginSucceedListener<String>(getContext()){
        @Override
        public void afterStatics(String result) {
            LogUtil.d("loginSuccess:" + result);
            // Credentials and the has-login flag are written before the SDK is queried, so they
            // persist even if the calls below throw.
            PreferenceManager.saveUsernameAndPwd(mMobile, mPassword);
            PreferenceManager.getInstance(getActivity(),
                    CheckHasLoginLogActivity.SP_NAME).putSharedBoolean(
                            CheckHasLoginLogActivity.KEY_HASLOING_LOG, true);

            // If getUid, getToken or isLogin throws LinkusException, MainActivity is not started
            // and no event is posted, but the dialog is still closed below.
            try {
                final String uid = ManagerFactory.getConnectionManager().getUid();
                String token = ManagerFactory.getConnectionManager().getToken();
                boolean isLogin = ManagerFactory.getConnectionManager().isLogin();
                LogUtil.d("uid:" + uid + ", isLogin:" + isLogin);

                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("token", token);
                startActivity(intent);

                // Posted after MainActivity is started; every registered subscriber receives it,
                // including this fragment's onEventMainThread, which finishes it.
                EventBus.getDefault().post(new LoginSucceedEvent());

            } catch (LinkusException e) {
                e.printStackTrace();
            }

            // The dismiss is posted to the UI thread whatever thread afterStatics runs on.
            AppApplication.runUiThread(new Runnable() {
                @Override
                public void run() {
                    finishLoadingDialog();
                }
            });
        }
    };

    /**
     * By EventBus's naming convention this runs on the main thread. It finishes the fragment for
     * any posted LoginSucceedEvent, not only the one sent from this class.
     */
    public void onEventMainThread(LoginSucceedEvent event) {
        this.finish();
    }
}
