/*
 * Sends the user on from an empty activity according to a saved "hasLoginLog" boolean in the
 * "config" preferences. If that flag is set, a local account exists and the network is connected,
 * it opens MainActivity with an auto-login extra. If the flag is set but the account or network is
 * missing, it opens the reused host with LoginFragment. If the flag is unset, it opens the same
 * host with RegisterFragment. Each branch finishes this activity right after starting the next
 * screen.
 */
package cn.lorlemex.powerstrip.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.ui.fragment.LoginFragment;
import cn.lorlemex.powerstrip.ui.fragment.RegisterFragment;
import cn.lorlemex.powerstrip.ui.reuse.ReusingActivityHelper;
import cn.lorlemex.utils.NetworkUtil;

/**
 * 此创建登陆注册时通用的空Activity
 */
public class CheckHasLoginLogActivity extends Activity {

    public static String KEY_HASLOING_LOG = "hasLoginLog";
    public static String SP_NAME = "config";
    public static String EXTRA_KEY_IS_FIRST_FRAGMENT = "isFirstFragment";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceManager.getInstance(this, SP_NAME).getSharedBoolean(KEY_HASLOING_LOG, false)) { // 已有登录记录
            if (PreferenceManager.hasLocalAccount() && NetworkUtil.isConnected(this)) { // 可进行自动登录，再次进行自动登陆
                Intent toMainIntent = new Intent(this, MainActivity.class);
                // The extra key is a literal string, not one of the constants above, so any reader
                // must spell it exactly this way.
                toMainIntent.putExtra("isAutoLogin", true);
                startActivity(toMainIntent);
            } else { // 无可重复使用的登录帐号，或网络不可用，打开登录界面
                Intent intent = ReusingActivityHelper.builder(this).setFragment(LoginFragment.class, null).build();
                // Both host routes carry the same first-fragment flag, set to true.
                intent.putExtra(EXTRA_KEY_IS_FIRST_FRAGMENT, true);
                startActivity(intent);
            }
            finish();
        } else { // 无登录记录，打开注册界面
            Intent intent = ReusingActivityHelper.builder(this).setFragment(RegisterFragment.class, null).build();
            intent.putExtra(EXTRA_KEY_IS_FIRST_FRAGMENT, true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stores this activity in a static field on the application that the other activities also
        // overwrite in their onStart.
        AppApplication.mTaskTopActivity = this;
    }
}
