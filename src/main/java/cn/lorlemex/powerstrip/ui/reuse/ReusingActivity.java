/*
 * Generic host screen. onCreate reads a fragment class name from the Intent extras, builds that
 * fragment with the remaining extras as its arguments, and places it in the content view. The
 * screen stays in the shared activity list for its lifetime. It passes back presses to the
 * fragment when the fragment is a BaseFragment, and finish calls to it when it implements
 * FragmentAnimation.
 */
package cn.lorlemex.powerstrip.ui.reuse;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.ui.BaseActivity;
import cn.lorlemex.powerstrip.ui.BaseFragment;
import cn.lorlemex.powerstrip.ui.inf.FragmentAnimation;

/**
 * 承载 ReusingActivityHelper 指定的 Fragment，Intent 的 extras 即其参数
 */
public class ReusingActivity extends BaseActivity {
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.addActivity(this);
        if (savedInstanceState == null) {
            // Copies the extras so that removing the class key does not change the Intent itself.
            Bundle args = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
            String className = args.getString(ReusingActivityHelper.EXTRA_FRAGMENT_CLASS);
            // Removed so that the fragment's arguments hold only the caller's bundle.
            args.remove(ReusingActivityHelper.EXTRA_FRAGMENT_CLASS);
            mFragment = Fragment.instantiate(this, className, args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
        } else {
            // After recreation the fragment manager has already restored the fragment, so it is
            // looked up here rather than added a second time.
            mFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment consumes the back press when interceptOnBackPressed returns true; otherwise
        // the Activity's default back handling runs.
        if (mFragment instanceof BaseFragment && ((BaseFragment) mFragment).interceptOnBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish has been called.
        if (mFragment instanceof FragmentAnimation) {
            ((FragmentAnimation) mFragment).onFinish();
        }
    }

    @Override
    protected void onDestroy() {
        AppApplication.removeActivity(this);
        super.onDestroy();
    }
}
