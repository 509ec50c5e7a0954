/*
 * Base fragment for the app. It inflates getLayoutId, keeps the root as mParent for typed view
 * lookups, and remembers the attached activity. It reports page start and end under the subclass's
 * simple name. Helpers start fragments in reusing activities, finish or back out of the host, and
 * show one progress dialog created on first use. getContext falls back from the current activity
 * to the attached one and then to the application context. onStart records the fragment as
 * AppApplication.mTaskTopFragment, and onDestroy clears that only if it still points here.
 */
package cn.lorlemex.powerstrip.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.ui.inf.FragmentAnimation;
import cn.lorlemex.powerstrip.ui.inf.FragmentTransition;
import cn.lorlemex.powerstrip.ui.reuse.ReusingActivityHelper;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.utils.StatisticsUtil;

public abstract class BaseFragment extends Fragment implements FragmentTransition, FragmentAnimation {

    protected ViewGroup mParent;
    protected FragmentActivity mActivity;
    protected Dialog progressDialog;

    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null root, so the view is not attached here and the root
        // element's layout params from XML are dropped.
        return inflater.inflate(getLayoutId(), null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // mParent stays null until this runs, and findViewById returns null before then. The cast
        // requires the layout root to be a ViewGroup.
        mParent = (ViewGroup) view;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept so that getContext can still return it once getActivity gives null.
        mActivity = (FragmentActivity) activity;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The page name is the runtime subclass's simple name, so every subclass is counted as its
        // own page. It pairs with onPageStart in onResume.
        StatisticsUtil.onPageEnd(getContext(), BaseFragment.this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticsUtil.onPageStart(getContext(), BaseFragment.this.getClass().getSimpleName());
    }

    public void startActivity(Class<? extends Activity> clzz) {
        startActivity(new Intent(getContext(), clzz));
    }

    @Override
    public void startFragment(Class<? extends Fragment> clzz) {
        this.startFragment(clzz, null);
    }

    @Override
    public void startFragment(Class<? extends Fragment> clzz, Bundle bundle) {
        // The builder is made from the fragment. If it is null, nothing starts.
        ReusingActivityHelper.IntentBuilder intentBuilder = ReusingActivityHelper.builder(this);
        if (intentBuilder != null) {
            // Fragment's startActivity is used. The animation is applied only while an activity is
            // still attached.
            super.startActivity(intentBuilder.setFragment(clzz, bundle).build());
            Activity activity = getActivity();
            if (activity != null) {
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    }

    @Override
    public void startFragment(Class<? extends Fragment> clzz, int intentFlags) {
        ReusingActivityHelper.IntentBuilder intentBuilder = ReusingActivityHelper.builder(this);
        if (intentBuilder != null) {
            super.startActivity(intentBuilder.addIntentFlags(intentFlags).setFragment(clzz, null).build());
            Activity activity = getActivity();
            if (activity != null) {
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    }

    @Override
    public void startFragmentForResult(Class<? extends Fragment> clzz, int requestCode) {
        this.startFragmentForResult(clzz, null, requestCode);
    }

    @Override
    public void startFragmentForResult(Class<? extends Fragment> clzz, Bundle bundle, int requestCode) {
        ReusingActivityHelper.IntentBuilder intentBuilder = ReusingActivityHelper.builder(this);
        if (intentBuilder != null) {
            // The activity is started through the fragment, so its result comes back to this
            // fragment's onActivityResult.
            super.startActivityForResult(intentBuilder.setFragment(clzz, bundle).build(), requestCode);
            Activity activity = getActivity();
            if (activity != null) {
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    }

    @Override
    public void onFinish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(R.anim.push_out, R.anim.push_right_out);
        }
    }

    protected boolean isVisibleToUser;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The last visibility hint is stored for subclasses to read. It stays false until the
        // first call.
        this.isVisibleToUser = isVisibleToUser;
    }

    /**
     * return： true 表示拦截返回事件
     */
    public boolean interceptOnBackPressed() {
        return false;
    }

    /**
     * 安全返回值
     */
    public Context getContext() {
        // Checks the live activity, then the one saved in onAttach, then the application context,
        // so callers still get a context after detach.
        Context activity = getActivity();
        if (activity == null) {
            activity = mActivity;
        }
        if (activity == null) {
            activity = AppApplication.getInstance().getApplicationContext();
        }
        return activity;
    }


    public void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public void backPressed() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }


    protected <T extends View> T findViewById(int viewId) {
        T t = null;
        // Returns null before onViewCreated. The cast is unchecked, so a wrong T fails with
        // ClassCastException at the caller's assignment.
        if (mParent != null) {
            t = (T) mParent.findViewById(viewId);
        }
        return t;
    }


    public void showCancelableProgress() {
        // The single-flag variants use the same value for cancelable and canceledOnTouchOutside.
        showProgress(true, null);
    }

    public void showUnCancelableProgress() {
        showProgress(false, null);
    }

    public void showCancelableProgress(DialogInterface.OnCancelListener cancelListener) {
        showProgress(true, cancelListener);
    }

    public void showUnCancelableProgress(DialogInterface.OnCancelListener cancelListener) {
        showProgress(false, cancelListener);
    }

    public void showProgress(boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        showProgress(cancelable, cancelable, cancelListener);
    }

    public void showProgress(boolean canceledOnTouchOutside, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // The dialog is created once and reused. Later calls only reset the flags and the cancel
        // listener, and the dialog keeps the context from its first creation.
        if (progressDialog == null) {
            progressDialog = createLoadingDialog(getContext());
        }
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        // The listener is replaced on each call, so passing null removes the previous one.
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public Dialog getProgressDialog() {
        return progressDialog;
    }

    private Dialog createLoadingDialog(Context context) {
        // DialogUtil's dialog, built from getActivity, comes first. A plain ProgressDialog-styled
        // dialog with the dialog_progress layout is the fallback.
        Dialog dialog = DialogUtil.getMengLoadingDialog(getActivity());
        if (dialog == null) {
            dialog = new Dialog(context, R.style.ProgressDialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog_progress, null);
            dialog.setContentView(v);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AppApplication.mTaskTopFragment = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static is cleared only when it still points here, so a fragment started later keeps
        // its place as top.
        if (this.equals(AppApplication.mTaskTopFragment)) {
            AppApplication.mTaskTopFragment = null;
        }
    }

}
