/*
 * Runs phone-number sign-up: the user requests an SMS code, enters it with a password, and a
 * successful registration is followed at once by a login with the same credentials. The mobile and
 * password fields are captured in doRegister and read later by the login success listener, which
 * saves them, opens MainActivity and posts a LoginSucceedEvent. That event comes back to this
 * fragment's own EventBus subscription, registered in onCreate, which calls finish(). The loading
 * dialog opened on the register click is dismissed through finishLoadingDialog on every failure
 * path and after the login outcome.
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

public class RegisterFragment extends BaseFragment {

    private Dialog mLoadingDialog;

    private EditText mEtPhone;
    private ExtEditText mEtPassword;

    private String mMobile;

    private String mPassword;

    private boolean mShowPassword = false;

    private TextView mTvLogin;

    private TextView tvGetSmsCode;
    CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Balanced by the unregister in onDestroy; it lets onEventMainThread receive the
        // LoginSucceedEvent this fragment posts after login.
        EventBus.getDefault().register(this);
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
        titleBar.setTitleTxt(ResUtil.getString(R.string.register));
        titleBar.setTitleBarBackgroundResource(0);

        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtPassword = (ExtEditText) findViewById(R.id.et_password);
        mTvLogin = (TextView) findViewById(R.id.tv_login);
        mEtPassword = (ExtEditText) findViewById(R.id.et_password);
        mEtPassword.setDrawableRightListener(new ExtEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                // mShowPassword holds the current visibility, so each tap flips between the
                // visible-password and hidden-password input types and swaps the right-hand icon
                // to match. setSelection puts the cursor back at the end after the input type
                // changes.
                if (!mShowPassword) {
                    mEtPassword.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.lock, 0, R.mipmap.view, 0);
                    mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mEtPassword.setSelection(mEtPassword.length());
                } else {
                    mEtPassword.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.lock, 0, R.mipmap.no_view, 0);
                    mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mEtPassword.setSelection(mEtPassword.length());
                }
                mShowPassword = !mShowPassword;
            }
        });
        ImageView tipImg = (ImageView) findViewById(R.id.bubble_tip);
        TextView tvExtraEnter = (TextView) findViewById(R.id.tv_extra_enter);

        tipImg.setImageResource(R.mipmap.welcome);
        // The extra defaults to false when absent, which hides the direct-login shortcut.
        boolean isFirstFrag =
                getActivity().getIntent().getBooleanExtra(CheckHasLoginLogActivity.EXTRA_KEY_IS_FIRST_FRAGMENT, false);
        if (!isFirstFrag) {
            tvExtraEnter.setVisibility(View.GONE);
        } else {
            tvExtraEnter.setVisibility(View.VISIBLE);
        }

        tvExtraEnter.setText(ResUtil.getString(R.string.login_direct));
        tvExtraEnter.setOnClickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                startFragment(LoginFragment.class);
            }
        });

        LinearLayout llSmsCode = (LinearLayout) findViewById(R.id.ll_sms_code);
        llSmsCode.setVisibility(View.VISIBLE);
        tvGetSmsCode = (TextView) findViewById(R.id.tv_get_sms_code);
        tvGetSmsCode.setOnClickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                // Only emptiness is checked here; the number's format is left to the server
                // response.
                String phone = mEtPhone.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.shortToast(getContext(), ResUtil.getString(R.string.phone_num_empty));
                    return;

                } else {
                    // The button stays disabled until a failure path in doSendSms or the
                    // countdown's onFinish enables it again, so only one SMS request can be
                    // pending at a time.
                    tvGetSmsCode.setEnabled(false);
                    doSendSms(phone);
                }
            }
        });

        mTvLogin.setBackgroundResource(R.drawable.comfirm_btn);
        mTvLogin.setOnClickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                // Every path out of doRegister, or the later login callbacks, ends in
                // finishLoadingDialog, which dismisses this dialog.
                mLoadingDialog = DialogUtil.showLoadingDialog(getActivity());

                doRegister();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops further onTick calls from writing to the view after the
        // fragment is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // These remove the two listeners that doRegister adds before starting the login.
        ManagerFactory.getConnectionManager().removeLoginErrorListener(mLoginErrorListener);
        ManagerFactory.getConnectionManager().removeLoginSuccessListener(mLoginSuccessListener);

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register_login;
    }

    private void doSendSms(String phone) {
        // The label shows a sending state until a response arrives; each failure path replaces it
        // with send_failure and enables the button again.
        tvGetSmsCode.setText(R.string.send_in);
        ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                super.onErrorResponse(volleyError);
                tvGetSmsCode.setEnabled(true);
                tvGetSmsCode.setText(R.string.send_failure);
            }

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // getString throws JSONException when either key is missing, so a response
                        // without "msg" lands in the catch block and counts as a failure even when
                        // err is "0".
                        String err = response.getString("err");
                        String msg = response.getString("msg");

                        if (!TextUtils.isEmpty(err) && "0".equals(err)) {
                            LogUtil.d("send sms errCode:" + err);
                            // Counts down 60 seconds, ticking once per second. Integer division
                            // truncates, so a remaining time of 59500 ms shows as 59 followed by
                            // the count_down_timer text.
                            countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    tvGetSmsCode.setText(
                                            millisUntilFinished / 1000 + ResUtil.getString(R.string.count_down_timer));
                                }

                                @Override
                                public void onFinish() {
                                    tvGetSmsCode.setText(R.string.resend);
                                    tvGetSmsCode.setEnabled(true);
                                }
                            };
                            countDownTimer.start();
                        } else {
                            tvGetSmsCode.setEnabled(true);
                            tvGetSmsCode.setText(R.string.send_failure);
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtil.shortToast(getContext(), msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        tvGetSmsCode.setEnabled(true);
                        tvGetSmsCode.setText(R.string.send_failure);
                    }
                } else {
                    tvGetSmsCode.setEnabled(true);
                    tvGetSmsCode.setText(R.string.send_failure);
                }
            }
        };
        AlnetroApi.registerSms(phone, listener);
    }

    private void doRegister() {
        // The SMS field is looked up on each click rather than stored in a field.
        EditText etSms = (EditText) findViewById(R.id.et_sms_code);
        if (mEtPhone != null && mEtPassword != null && etSms != null) {
            mMobile = mEtPhone.getText().toString();
            String smsCode = etSms.getText().toString();
            mPassword = mEtPassword.getText().toString();
            // A password of six characters or fewer is rejected, so seven is the shortest
            // accepted; "abcdef" shows password_short and closes the dialog without a network
            // call.
            if (TextUtils.isEmpty(mPassword) || mPassword.length() <= 6) {
                ToastUtil.shortToast(getContext(), R.string.password_short);
                finishLoadingDialog();
                return;
            }

            // The same password is passed for both password arguments.
            AlnetroApi.register(smsCode, mPassword, mPassword, mMobile, new ResponseListener<JSONObject>() {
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

                            // Registration succeeded only when err is exactly the string "0". The
                            // listeners are attached before login is called so its outcome reaches
                            // this fragment; the dialog stays open until one of them runs.
                            if (!TextUtils.isEmpty(err) && "0".equals(err)) { // 注册成功
                                ToastUtil.shortToast(getContext(), R.string.register_success);
                                ManagerFactory.getConnectionManager().addLoginErrorListener(mLoginErrorListener);
                                ManagerFactory.getConnectionManager().addLoginSuccessListener(mLoginSuccessListener);
                                AlnetroApi.login(mMobile, mPassword);
                            } else {
                                if (!TextUtils.isEmpty(msg)) {
                                    ToastUtil.shortToast(getContext(), msg);
                                }
                                finishLoadingDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            finishLoadingDialog();
                        }
                    } else {
                        finishLoadingDialog();
                    }
                }
            });
        } else {
            finishLoadingDialog();
        }
    }

    /**
     * The null check makes repeated calls harmless, and clearing the field means the next register
     * click starts with a fresh dialog. Any exception thrown by dismiss is ignored.
     */
    private void finishLoadingDialog() {
        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs when the login after registration fails. The work is passed to
     * AppApplication.runUiThread, and the getActivity() check returns early if the fragment is no
     * longer attached.
     */
    private ErrorListener mLoginErrorListener = new ErrorListener() {
        @Override
        public void onError(LinkusException e) {
            AppApplication.runUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    boolean isFirstFrag = getActivity().getIntent()
                            .getBooleanExtra(CheckHasLoginLogActivity.EXTRA_KEY_IS_FIRST_FRAGMENT, false);
                    // When this fragment was opened as the first one, LoginFragment is started
                    // before finish() so the user can still log in manually; otherwise finish()
                    // alone is called.
                    if (!isFirstFrag) {
                        finish();
                    } else {
                        startFragment(LoginFragment.class);
                        finish();
                    }

                    finishLoadingDialog();
                }
            });
        }
    };

    /**
     * Runs after a successful login. It saves the mobile and password captured in doRegister and
     * sets the has-login-log flag in the CheckHasLoginLogActivity preferences, so both are stored
     * even if reading uid or token fails below.
     */
    private StatisticLoginSucceedListener<String> mLoginSuccessListener =
            new StatisticLoginSucceedListener<String>(getContext()) {
                @Override
                public void afterStatics(String s) {

                    LogUtil.d("loginSuccess:" + s);
                    PreferenceManager.saveUsernameAndPwd(mMobile, mPassword);
                    PreferenceManager.getInstance(getActivity(), CheckHasLoginLogActivity.SP_NAME)
                            .putSharedBoolean(CheckHasLoginLogActivity.KEY_HASLOING_LOG, true);
                    try {
                        // If any of these connection-manager calls throws LinkusException,
                        // MainActivity is not started and no LoginSucceedEvent is posted, but the
                        // dialog is still dismissed afterwards.
                        String uid = ManagerFactory.getConnectionManager().getUid();
                        String token = ManagerFactory.getConnectionManager().getToken();
                        boolean isLogin = ManagerFactory.getConnectionManager().isLogin();
                        LogUtil.d("uid:" + uid + ", isLogin:" + isLogin);

                        Intent intent = new Intent(RegisterFragment.this.getContext(), MainActivity.class);
                        intent.putExtra("uid", uid);
                        intent.putExtra("token", token);
                        startActivity(intent);
                        // This fragment is subscribed too, so the event also reaches
                        // onEventMainThread below, which closes the fragment.
                        EventBus.getDefault().post(new LoginSucceedEvent());

                    } catch (LinkusException e) {
                        e.printStackTrace();
                    }

                    // The dismiss is passed to AppApplication.runUiThread instead of being called
                    // directly from this callback.
                    AppApplication.runUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishLoadingDialog();
                        }
                    });
                }
            };

    /**
     * EventBus finds this method by its onEventMainThread name and calls it on the main thread for
     * every LoginSucceedEvent posted, including the one from the login success listener.
     */
    public void onEventMainThread(LoginSucceedEvent event) {
        finish();
    }
}
