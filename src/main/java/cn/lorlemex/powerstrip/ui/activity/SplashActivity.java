/*
 * Shows a splash screen for at least two seconds and then sends the user on, using the same
 * "hasLoginLog" flag and account and network checks as the check activity. On the auto-login route
 * it logs in with the stored credentials and waits for a success or error listener on the
 * connection manager. If neither fires within three seconds, it shows a hint dialog. Results that
 * arrive early are held back until two seconds have passed since lastTime. Every route ends by
 * finishing the splash, and onDestroy removes both listeners and all pending handler work.
 */
package cn.lorlemex.powerstrip.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.LoginSucceedEvent;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.listener.StatisticLoginSucceedListener;
import cn.lorlemex.powerstrip.service.MyIntentService;
import cn.lorlemex.powerstrip.ui.fragment.LoginFragment;
import cn.lorlemex.powerstrip.ui.fragment.RegisterFragment;
import cn.lorlemex.powerstrip.ui.reuse.ReusingActivityHelper;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.seaingapi.AlnetroApi;
import cn.lorlemex.utils.LogUtil;
import cn.lorlemex.utils.NetworkUtil;
import cn.lorlemex.utils.ResUtil;

import de.greenrobot.event.EventBus;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.listener.ErrorListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class SplashActivity extends Activity {

    private AnimationSet animationSet;
    private ImageView guide_iv;

    /**
     * 标记应用是否登陆过
     */
    public static String KEY_HASLOING_LOG = "hasLoginLog";
    public static String SP_NAME = "config";
    public static String EXTRA_KEY_IS_FIRST_FRAGMENT = "isFirstFragment";
    /**
     * Wall-clock time at which auto-login started. It stays 0 on the other routes, which wait a
     * fixed two seconds instead.
     */
    public long lastTime = 0L;
    /**
     * Minimum time, in milliseconds, that the splash stays visible before leaving by any route.
     */
    public int delayed = 2000;
    /**
     * Built on the first show and reused after that. Either login result dismisses it.
     */
    private Dialog mAutoLoginHintDialog;

    /**
     * Its handleMessage ignores messages, so it serves only to post delayed runnables, which run
     * on the thread that created the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        initView();
        // The route is chosen before the config service starts, and that service is started on
        // every route.
        chooseStartActivity();
        MyIntentService.startActionConfigUp(this);
    }

    private void chooseStartActivity() {
        if (PreferenceManager.getInstance(this, SP_NAME).getSharedBoolean(KEY_HASLOING_LOG, false)) { // 已有登录记录
            if (PreferenceManager.hasLocalAccount() && NetworkUtil.isConnected(this)) { // 可进行自动登录，再次进行自动登陆
                // This route has no fixed delay here, because the login listeners work out how
                // much of the two seconds is left.
                toAutoLogin();
            } else { // 无可重复使用的登录帐号，或网络不可用，打开登录界面
                // Waits the full two seconds and then opens the login host marked as the first
                // fragment.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = ReusingActivityHelper.builder(SplashActivity.this).setFragment(LoginFragment.class, null).build();
                        intent.putExtra(EXTRA_KEY_IS_FIRST_FRAGMENT, true);
                        startActivity(intent);
                        SplashActivity.this.finish();
                    }
                }, delayed);
            }
        } else { // 无登录记录，打开注册界面
            // Same two-second wait, but it leads to the register host.
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = ReusingActivityHelper.builder(SplashActivity.this).setFragment(RegisterFragment.class, null).build();
                    intent.putExtra(EXTRA_KEY_IS_FIRST_FRAGMENT, true);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            }, delayed);
        }
    }

    private void toAutoLogin() {
        // The stamp is taken before the login starts, and both listeners subtract it to find how
        // long the splash has already been visible.
        lastTime = System.currentTimeMillis();
        // Both listeners are attached before login is called, so a result that arrives quickly
        // still reaches them.
        ManagerFactory.getConnectionManager().addLoginErrorListener(mLoginErrorListener);
        ManagerFactory.getConnectionManager().addLoginSuccessListener(mLoginSuccessListener);
        AlnetroApi.login(PreferenceManager.getLocalUsername(), PreferenceManager.getLocalPassword());
        // The hint shows three seconds after the login starts, unless a listener cancels it first
        // by calling cancleAutoLoginHintDialog.
        handler.postDelayed(mShowAutoLoginHintRun, 3000);
    }

    private Runnable mShowAutoLoginHintRun = new Runnable() {
        @Override
        public void run() {
            // Any failure to build or show the dialog is ignored, and the splash keeps waiting for
            // a login result.
            try {
                if (mAutoLoginHintDialog == null) {
                    mAutoLoginHintDialog = DialogUtil.showAutoLoginHint(SplashActivity.this, ResUtil.getString(R.string.auto_login_hint));
                }
                mAutoLoginHintDialog.show();
            } catch (Exception e) {
            }
        }
    };

    private void cancleAutoLoginHintDialog() {
        // Removes the pending hint before dismissing, so a hint that has not yet appeared never
        // shows.
        handler.removeCallbacks(mShowAutoLoginHintRun);
        try {
            if (mAutoLoginHintDialog != null) {
                mAutoLoginHintDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    private ErrorListener mLoginErrorListener = new ErrorListener() {

        @Override
        public void onError(LinkusException linkusException) {
            cancleAutoLoginHintDialog();
            // The result is the elapsed time minus 2000, and a negative value means the minimum
            // has not passed. An error after 500 ms gives -1500, so the login screen opens 1500 ms
            // later. An error after 2600 ms gives 600, so it opens at once.
            final long difference = System.currentTimeMillis() - lastTime - delayed;
            if (difference < 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = ReusingActivityHelper.builder(SplashActivity.this).setFragment(LoginFragment.class, null).build();
                        intent.putExtra(EXTRA_KEY_IS_FIRST_FRAGMENT, true);
                        startActivity(intent);
                        SplashActivity.this.finish();
                    }
                }, -difference);
            } else {
                Intent intent = ReusingActivityHelper.builder(SplashActivity.this).setFragment(LoginFragment.class, null).build();
                intent.putExtra(EXTRA_KEY_IS_FIRST_FRAGMENT, true);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        }
    };

    private StatisticLoginSucceedListener<String> mLoginSuccessListener = new StatisticLoginSucceedListener<String>(this) {

        @Override
        public void afterStatics(String username) {

            cancleAutoLoginHintDialog();

            // Computed before the session is read, so the minimum-delay rule is the same for the
            // success path and the fallback path.
            final long difference = System.currentTimeMillis() - lastTime - delayed;
            try {
                // The uid and token from the connection manager travel to MainActivity as extras.
                String uid = ManagerFactory.getConnectionManager().getUid();
                String token = ManagerFactory.getConnectionManager().getToken();
                boolean isLogin = ManagerFactory.getConnectionManager().isLogin();
                LogUtil.d("uid:" + uid + ", isLogin:" + isLogin);
                final Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("token", token);
                // Posted before MainActivity starts, possibly up to two seconds earlier when the
                // start is delayed.
                EventBus.getDefault().post(new LoginSucceedEvent());
                // Removes itself right away, so a later login success on the shared connection
                // manager no longer runs this code. onDestroy removes it again.
                ManagerFactory.getConnectionManager().removeLoginSuccessListener(this);
                if (difference < 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                            SplashActivity.this.finish();
                        }
                    }, -difference);
                } else {
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (difference < 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = ReusingActivityHelper.builder(SplashActivity.this).setFragment(LoginFragment.class, null).build();
                            intent.putExtra(EXTRA_KEY_IS_FIRST_FRAGMENT, true);
                            startActivity(intent);
                            SplashActivity.this.finish();
                        }
                    }, -difference);
                } else {
                    Intent intent = ReusingActivityHelper.builder(SplashActivity.this).setFragment(LoginFragment.class, null).build();
                    intent.putExtra(EXTRA_KEY_IS_FIRST_FRAGMENT, true);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            }
        }
    };

    private void initView() {
        guide_iv = (ImageView) findViewById(R.id.guide_iv);
    }

    /**
     * Builds an 800 ms fade-in. Nothing calls this method.
     */
    private void initAnimation() {
        animationSet = new AnimationSet(false);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(800);
        // Keeps the final alpha of 1 after the fade ends instead of resetting the view.
        alphaAnimation.setFillAfter(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops both login listeners and the pending runnables so a late login result or route
        // can't reach this finished activity.
        ManagerFactory.getConnectionManager().removeLoginErrorListener(mLoginErrorListener);
        ManagerFactory.getConnectionManager().removeLoginSuccessListener(mLoginSuccessListener);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the splash as the top activity in the application's static field while it is
        // visible.
        AppApplication.mTaskTopActivity = this;
    }
}
