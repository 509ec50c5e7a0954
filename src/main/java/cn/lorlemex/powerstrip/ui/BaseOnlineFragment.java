/*
 * Base fragment that logs back in with stored credentials while it is resumed. onResume registers
 * login success and error listeners with the connection manager and posts an auto-login attempt to
 * the decor view. onPause unregisters them and cancels all pending handler work. toAutoLogin posts
 * loginRunnable. The first attempt also schedules an interrupt 5000 ms later that sends the user
 * to the register or login screen. Errors retry until the limit. The static Constants.ISLOGING
 * keeps attempts from overlapping.
 */
package cn.lorlemex.powerstrip.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import cn.lorlemex.powerstrip.Constants;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.LoginSucceedEvent;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.listener.StatisticLoginSucceedListener;
import cn.lorlemex.powerstrip.ui.activity.CheckHasLoginLogActivity;
import cn.lorlemex.powerstrip.ui.fragment.LoginFragment;
import cn.lorlemex.powerstrip.ui.fragment.RegisterFragment;
import cn.lorlemex.seaingapi.AlnetroApi;
import cn.lorlemex.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.listener.ErrorListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

public abstract class BaseOnlineFragment extends BaseFragment {

    /**
     * Both listeners are created once, then registered again on every resume and removed on every
     * pause.
     */
    private StatisticLoginSucceedListener<String> loginSuccessListener;
    private ErrorListener loginErrorListener;

    private Runnable autoLoginRunnable;
    private Runnable interruptLoginRunnable;
    private Runnable loginRunnable;
    private boolean isAutoLogin = false;

    /**
     * loginRunnable raises the counter before each login, and onError retries while the counter is
     * <= 2. Trace: failure with count 1 retries, failure with count 2 retries, failure with count
     * 3 resets and jumps. That gives three attempts in all.
     */
    private final int LOGIN_RETRY_NUM = 2; // 登陆失败重试次数
    private int loginRetryNum = 0;
    /**
     * The handler is only used to post runnables and has no handleMessage. It runs on the looper
     * of the thread that creates the fragment.
     */
    private BaseFragmentHandler handler = new BaseFragmentHandler(this);

    @Override
    public void onResume() {
        super.onResume();
        if (loginSuccessListener == null) {
            loginSuccessListener = new StatisticLoginSucceedListener<String>(getContext()) {
                @Override
                public void afterStatics(String s) {
                    // If the fragment pauses within the 500 ms, removeCallbacksAndMessages drops
                    // this follow-up, and no LoginSucceedEvent is posted.
                    Constants.ISLOGING = false;
                    dismissProgress();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 去掉中断登录的后台任务
                            handler.removeCallbacks(interruptLoginRunnable);
                            // 发送登录成功事件
                            EventBus.getDefault().post(new LoginSucceedEvent());
                        }
                    }, 500);
                }
            };
        }
        ManagerFactory.getConnectionManager().addLoginSuccessListener(loginSuccessListener);

        if (loginErrorListener == null) {
            loginErrorListener = new ErrorListener() {
                @Override
                public void onError(LinkusException e) {
                    Constants.ISLOGING = false;
                    if (loginRetryNum <= LOGIN_RETRY_NUM) {
                        // Retries pass false, so missing credentials during a retry do not jump.
                        // The jump happens only once the limit is passed.
                        toAutoLogin(false);// 执行重连
                    } else {
                        loginRetryNum = 0; // 重置登陆重试次数
                        jumpToLoginFragment();
                    }
                }
            };
        }
        ManagerFactory.getConnectionManager().addLoginErrorListener(loginErrorListener);

        // A new runnable is posted on each resume. It goes to the decor view, so the attempt runs
        // after the view is attached, and getActivity must be non-null here.
        autoLoginRunnable = new Runnable() {
            @Override
            public void run() {
                toAutoLogin(true);
            }
        };
        getActivity().getWindow().getDecorView().post(autoLoginRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loginSuccessListener != null) {
            ManagerFactory.getConnectionManager().removeLoginSuccessListener(loginSuccessListener);
        }
        if (loginErrorListener != null) {
            ManagerFactory.getConnectionManager().removeLoginErrorListener(loginErrorListener);
        }
        // Resetting the counter makes the next resume start a fresh run, which schedules the
        // 5-second interrupt again.
        loginRetryNum = 0; // 重置登陆重试次数
        // Cancels any pending login retry, the interrupt, and the delayed success follow-up.
        handler.removeCallbacksAndMessages(null);
        if (autoLoginRunnable != null) {
            getActivity().getWindow().getDecorView().removeCallbacks(autoLoginRunnable);
        }
    }


    protected void setAutoLogin(boolean isAutoLogin) {
        // isAutoLogin starts false. Until this is set to true, toAutoLogin and jumpToLoginFragment
        // do nothing.
        this.isAutoLogin = isAutoLogin;
    }

    protected void toAutoLogin(final boolean needJumpToLoginFragment) {
        // The attempt is skipped when a login is already running, auto-login is off, or the
        // connection is already logged in.
        if (!Constants.ISLOGING
                && this.isAutoLogin
                && !ManagerFactory.getConnectionManager().isLogin()
                ) {

            if (handler == null) {
                handler = new BaseFragmentHandler(this);
            }

            // Both runnables are cached after the first call. loginRunnable keeps the
            // needJumpToLoginFragment value from the call that created it.
            if (interruptLoginRunnable == null) {
                // 中断登录的后台任务
                interruptLoginRunnable = new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(loginRunnable);  // 去掉登录任务
                        jumpToLoginFragment();
                    }
                };
            }

            if (loginRunnable == null) {
                loginRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The interrupt is scheduled only on the first attempt of a run. If
                        // success has not removed it within 5000 ms, it cancels the pending retry
                        // and jumps.
                        if (loginRetryNum == 0) {
                            // 插入5秒后中断登录的任务
                            handler.postDelayed(interruptLoginRunnable, 5000);
                        }
                        loginRetryNum++;
                        Constants.ISLOGING = true;
                        showUnCancelableProgress();

                        // Login starts only when both the stored username and password are
                        // non-empty. Otherwise the progress dialog stays up unless the jump runs.
                        String userName = PreferenceManager.getLocalUsername();
                        if (!TextUtils.isEmpty(userName)) {
                            String password = PreferenceManager.getLocalPassword();
                            if (!TextUtils.isEmpty(password)) {
                                AlnetroApi.login(userName, password);
                                return;
                            }
                        }
                        if (needJumpToLoginFragment) {
                            jumpToLoginFragment();
                        }
                    }
                };
            }

            // Removing the callback first leaves at most one pending login. The first attempt runs
            // at once, and retries wait 1000 ms.
            handler.removeCallbacks(loginRunnable);
            if (loginRetryNum == 0) {
                handler.post(loginRunnable);
            } else {
                handler.postDelayed(loginRunnable, 1000);
            }
        }
    }

    private void jumpToLoginFragment() {
        dismissProgress();
        // The stored has-login flag chooses between RegisterFragment and LoginFragment, and the
        // same value is passed as the first-fragment extra.
        if (isAutoLogin) {
            boolean hasLogin = PreferenceManager.getInstance(getContext(), CheckHasLoginLogActivity.SP_NAME)
                    .getSharedBoolean(CheckHasLoginLogActivity.KEY_HASLOING_LOG, false);

            Bundle argu = new Bundle();
            argu.putBoolean(CheckHasLoginLogActivity.EXTRA_KEY_IS_FIRST_FRAGMENT, hasLogin);
            if (!hasLogin) {
                startFragment(RegisterFragment.class, argu); // 跳转到注册界面
            } else {
                startFragment(LoginFragment.class, argu);  // 跳转到登陆界面
            }
            ToastUtil.shortToast(R.string.remind_logout);
        }
    }


    /**
     * Only posts runnables; it overrides no message handling.
     */
    private static class BaseFragmentHandler extends Handler {

        WeakReference<BaseOnlineFragment> fragmentWeakReference;

        public BaseFragmentHandler(BaseOnlineFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }
    }
}
