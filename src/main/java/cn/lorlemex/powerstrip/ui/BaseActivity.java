/*
 * Base activity for screens that open fragments. It reports resume and pause to the statistics
 * helper and forwards activity results to the social SSO handler. Each startFragment variant asks
 * ReusingActivityHelper for an intent that hosts the given fragment, starts it, and plays a
 * left-push transition. onStart records the activity in the static
 * AppApplication.mTaskTopActivity.
 */
package cn.lorlemex.powerstrip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.ui.inf.FragmentTransition;
import cn.lorlemex.powerstrip.ui.reuse.ReusingActivityHelper;
import cn.lorlemex.powerstrip.ui.widget.ShareBoardView;
import cn.lorlemex.utils.StatisticsUtil;

import com.umeng.socialize.sso.UMSsoHandler;

public abstract class BaseActivity extends FragmentActivity implements FragmentTransition {

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsUtil.onStatResume(this);
    }

    @Override
    protected void onPause() {
        // The pause is reported before super.onPause, mirroring onResume, which reports after
        // super.onResume.
        StatisticsUtil.onStatPause(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SSO handler is looked up by requestCode. Only codes that have a handler are
        // forwarded; every result still reaches super first.
        UMSsoHandler ssoHandler = ShareBoardView.getUmSocialService().getConfig().getSsoHandler(requestCode);
        if(ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void startFragment(Class<? extends Fragment> clzz) {
        this.startFragment(clzz, null);
    }

    @Override
    public void startFragment(Class<? extends Fragment> clzz, Bundle bundle) {
        ReusingActivityHelper.IntentBuilder intentBuilder = ReusingActivityHelper.builder(this);
        // If the builder is null, nothing is started and no animation is applied.
        if(intentBuilder != null){
            super.startActivity(intentBuilder.setFragment(clzz, bundle).build());
            // overridePendingTransition has to follow startActivity directly so that it applies to
            // this transition.
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public void startFragment(Class<? extends Fragment> clzz, int intentFlags) {
        ReusingActivityHelper.IntentBuilder intentBuilder = ReusingActivityHelper.builder(this);
        if(intentBuilder != null){
            // The caller's flags are added to the builder before the fragment is set, and no
            // arguments bundle is passed.
            super.startActivity(intentBuilder.addIntentFlags(intentFlags).setFragment(clzz, null).build());
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public void startFragmentForResult(Class<? extends Fragment> clzz, Bundle bundle, int requestCode) {
        ReusingActivityHelper.IntentBuilder intentBuilder = ReusingActivityHelper.builder(this);
        if(intentBuilder != null){
            super.startActivityForResult(intentBuilder.setFragment(clzz, bundle).build(), requestCode);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public void startFragmentForResult(Class<? extends Fragment> clzz, int requestCode) {
        this.startFragmentForResult(clzz, null, requestCode);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Each start overwrites the reference, and this class never clears it.
        AppApplication.mTaskTopActivity = this;
    }
}
