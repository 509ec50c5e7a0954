/*
 * Drives the settings screen. Its entries lead to a purchase page, sharing, a troubleshooting FAQ,
 * feedback, store rating, the user agreement, an update check and logging out. The purchase link
 * is fetched from a product.json file on a configurable host and cached in the static
 * Constants.URL_BUY. It is prefetched when the screen opens and fetched again on click if still
 * empty. Fetches are posted through one Handler, whose pending runnables are dropped on pause or
 * when the progress dialog is cancelled. Logging out clears local account state, closes every
 * activity and opens a fresh login screen flagged as the first fragment.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.Constants;
import cn.lorlemex.powerstrip.NetCode;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.model.ProblemCategoryConfig;
import cn.lorlemex.powerstrip.model.ProductConfig;
import cn.lorlemex.powerstrip.ui.BaseTitleFragment;
import cn.lorlemex.powerstrip.ui.activity.CheckHasLoginLogActivity;
import cn.lorlemex.powerstrip.ui.reuse.ReusingActivityHelper;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.seaingapi.NetApi;
import cn.lorlemex.seaingapi.ResponseListener;
import cn.lorlemex.utils.GsonUtil;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.ShareUtil;
import cn.lorlemex.utils.StatisticsUtil;
import cn.lorlemex.utils.ToastUtil;
import cn.lorlemex.utils.VersionUtil;

import com.android.volley.VolleyError;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.UnsupportedEncodingException;

import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class SettingFragment extends BaseTitleFragment implements View.OnClickListener {
    private TextView mTvBuy;
    private TextView mTvShare;
    private TextView mTvFeedback;
    private TextView mTvComment;
    private TextView mTvUserAgreement;
    private TextView mTvLogOff;
    private TextView mTVVersion;
    private TextView mTvTroubleShooting;

    /**
     * Constructed with the fragment, so it posts to the looper of the thread that created it. It
     * is shared by the prefetch, the buy click and the cancel handler.
     */
    private Handler handler = new Handler();

    @Override
    protected int getContentViewID() {
        return R.layout.fragment_setting;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: views must be looked up in initView before addListener attaches this
        // fragment as their click listener.
        super.onActivityCreated(savedInstanceState);
        setTitleBar();
        initView();
        addListener();

        // Prefetches the purchase link only while the cache is empty, so a later click can open
        // the page at once.
        if (TextUtils.isEmpty(Constants.URL_BUY)) {
            // Posting the request instead of sending it directly lets onPause drop it if it has
            // not run yet.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NetApi.requestApi(NetCode.setting("powerstrip.configHost", "https://powerstrip.vendor.example") + "/product.json", new ResponseListener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // parseBuyPath can return an empty string, which leaves the cache
                            // empty and makes the next click fetch again.
                            Constants.URL_BUY = parseBuyPath(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Passing null removes every pending runnable and message on this handler. Requests
            // already handed to NetApi are not affected.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_buy: {
                final Bundle buyBundle = new Bundle();
                buyBundle.putString("title", ResUtil.getString(R.string.title_but_webview));
                // With no cached link, a cancelable progress dialog is shown and the fetch is
                // posted. The page opens only if the dialog is still showing when the response
                // arrives.
                if (TextUtils.isEmpty(Constants.URL_BUY)) {
                    // Cancelling the progress dialog drops the pending runnable; a request
                    // already sent still stores the link but opens no page.
                    showProgress(false, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            SettingFragment.this.handler.removeCallbacksAndMessages(null);
                        }
                    });
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 获取购买链接
                            NetApi.requestApi(NetCode.setting("powerstrip.configHost", "https://powerstrip.vendor.example") + "/product.json", new ResponseListener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Read before dismissProgress, because after dismissing, the
                                    // dialog would always appear closed. A user cancel is seen as
                                    // a dialog that is no longer showing.
                                    boolean cancelled = !getProgressDialog().isShowing();
                                    dismissProgress();
                                    // The link is cached even after a cancel, so the next click
                                    // takes the cached branch.
                                    Constants.URL_BUY = parseBuyPath(response);
                                    buyBundle.putString("url", Constants.URL_BUY);
                                    if (!cancelled) startFragment(WebViewFragment.class, buyBundle);
                                }

                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    super.onErrorResponse(volleyError);
                                    dismissProgress();
                                }
                            });
                        }
                    });
                } else {
                    // Cached path: the page opens at once and the pv_buy event is recorded.
                    buyBundle.putString("url", Constants.URL_BUY);
                    startFragment(WebViewFragment.class, buyBundle);
                    StatisticsUtil.onEvent(getContext(), "pv_buy");
                }

            }
            break;

            case R.id.tv_share:
                ShareUtil.shareApp(mActivity);
                StatisticsUtil.onEvent(getContext(), "setting_share_click");
                break;

            case R.id.tv_trouble_shooting:
                findProbleamCategory();
                break;

            case R.id.tv_feedback:
                FeedbackAgent agent = new FeedbackAgent(getContext());
                agent.startFeedbackActivity();
                StatisticsUtil.onEvent(mActivity, "feedback_click");
                break;

            case R.id.tv_comment:
                goToPraise();
                StatisticsUtil.onEvent(mActivity, "praise");
                break;

            case R.id.tv_user_agreement:
                Bundle eulaBundle = new Bundle();
                eulaBundle.putString("url", NetCode.setting("powerstrip.configHost", "http://www.vendor.example") + "/xmeula_zh.html");
                eulaBundle.putString("title", ResUtil.getString(R.string.user_eula));
                startFragment(WebViewFragment.class, eulaBundle);
                break;

            case R.id.ll_version_update:
                // The listener is installed before forceUpdate, so it receives the result of that
                // check. Status 0 shows the update dialog, 3 shows the check-failed toast, and any
                // other value reports no new version.
                UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                    @Override
                    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                        switch (updateStatus) {
                            case 0: // has update
                                UmengUpdateAgent.showUpdateDialog(getContext(), updateInfo);
                                break;
                            case 3: //time out
                                ToastUtil.shortToast(getContext(), R.string.update_check_failure);
                                break;
                            default:
                                ToastUtil.shortToast(getContext(), R.string.update_no_new);
                        }
                    }
                });
                UmengUpdateAgent.forceUpdate(getContext());
                break;

            case R.id.tv_log_off: {
                // Logout order: drop roster cache and stored account, close the connection, finish
                // all activities, then start a new login screen.
                ManagerFactory.getRosterManager().clearRosterItemCache();
                PreferenceManager.clearLocalAccount();
                try {
                    // Any exception from closing the connection is ignored, so logout still
                    // proceeds to the login screen.
                    ManagerFactory.getConnectionManager().closeConnectionAndInvoke("");
                } catch (Exception e) {
                }
                AppApplication.finishAllActivity();

                // The new activity hosts LoginFragment with the first-fragment extra set to true.
                // A login-error handler that reads this flag starts LoginFragment instead of
                // finishing.
                Intent intent = ReusingActivityHelper.builder(this).setFragment(LoginFragment.class, null)
                        .build();
                intent.putExtra(CheckHasLoginLogActivity.EXTRA_KEY_IS_FIRST_FRAGMENT, true);
                startActivity(intent);
                StatisticsUtil.onEvent(mActivity, "logout_click");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static update listener so the update agent no longer holds this fragment
        // after it is destroyed.
        UmengUpdateAgent.setUpdateListener(null);
    }

    /**
     * Fetches the same product.json, shows a loading dialog while waiting and, if the FAQ list is
     * non-empty, opens it in WebViewFragment. On error or an empty list only the dialog closes.
     */
    private void findProbleamCategory() {
        final Dialog loadingDialog = DialogUtil.showLoadingDialog(getActivity());
        NetApi.requestApi(NetCode.setting("powerstrip.configHost", "https://powerstrip.vendor.example") + "/product.json", new ResponseListener<String>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                super.onErrorResponse(volleyError);
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                //解决json数据中文乱码问题
                try {
                    if (!TextUtils.isEmpty(response)) {
                        // ISO-8859-1 maps each character 0–255 back to one byte. A UTF-8 body that
                        // was read as Latin-1 therefore regains its original bytes here and is
                        // decoded again as UTF-8. For example, the three bytes of one Chinese
                        // character become three Latin-1 characters, then one character again.
                        response = new String(response.getBytes("iso-8859-1"), "utf-8");
                    }
                } catch (UnsupportedEncodingException e) {
                }
                // The dialog is closed before parsing, so it goes away even when nothing is
                // opened.
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(response)) {
                    ProblemCategoryConfig problemCategoryConfig = GsonUtil.fromJson(response, ProblemCategoryConfig.class);
                    // The whole config object is passed to WebViewFragment as a Serializable, with
                    // a flag marking the troubleshooting mode.
                    if (problemCategoryConfig != null && problemCategoryConfig.powerstripFAQ != null && problemCategoryConfig.powerstripFAQ.size() != 0) {
                        Bundle faqBundle = new Bundle();
                        faqBundle.putString("title", ResUtil.getString(R.string.trouble_shooting));
                        faqBundle.putSerializable("data", problemCategoryConfig);
                        faqBundle.putBoolean("isTroubleShooting", true);
                        startFragment(WebViewFragment.class, faqBundle);
                    }
                }
            }
        });
    }

    private void setTitleBar() {
        mTitleBar.setTitleTxt(ResUtil.getString(R.string.title_setting));
    }

    /**
     * Returns the first non-empty of the nested entry's two link fields, in the order written. It
     * returns an empty string when the response is empty, when neither link is set, or when any
     * exception occurs while parsing or reading fields.
     */
    private String parseBuyPath(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                ProductConfig productConfig = GsonUtil.fromJson(response, ProductConfig.class);
                if (productConfig.xiaomeng != null) {
                    if (!TextUtils.isEmpty(productConfig.xiaomeng.tmall)) {
                        return productConfig.xiaomeng.tmall;
                    } else if (!TextUtils.isEmpty(productConfig.xiaomeng.suning)) {
                        return productConfig.xiaomeng.suning;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    private void initView() {
        mTvBuy = (TextView) findViewById(R.id.tv_buy);
        mTvShare = (TextView) findViewById(R.id.tv_share);
        mTvFeedback = (TextView) findViewById(R.id.tv_feedback);
        mTvComment = (TextView) findViewById(R.id.tv_comment);
        mTvUserAgreement = (TextView) findViewById(R.id.tv_user_agreement);
        mTvLogOff = (TextView) findViewById(R.id.tv_log_off);
        mTVVersion = (TextView) findViewById(R.id.tv_version);
        mTvTroubleShooting = (TextView) findViewById(R.id.tv_trouble_shooting);
        // The version label is overwritten only with a non-empty name; otherwise the layout's own
        // text stays.
        String appVersionName = VersionUtil.getAppVersionName();
        if (!TextUtils.isEmpty(appVersionName)) {
            mTVVersion.setText(appVersionName);
        }
    }

    private void addListener() {
        mTvBuy.setOnClickListener(this);
        mTvShare.setOnClickListener(this);
        mTvFeedback.setOnClickListener(this);
        mTvComment.setOnClickListener(this);
        mTvUserAgreement.setOnClickListener(this);
        mTvLogOff.setOnClickListener(this);
        mTvTroubleShooting.setOnClickListener(this);
        findViewById(R.id.ll_version_update).setOnClickListener(this);
    }

    private void goToPraise() {
        Uri uri = Uri.parse("market://details?id=cn.lorlemex.powerstrip");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //判断是否存在可以接收这个Intent的应用程序
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ToastUtil.shortToast(getContext(), R.string.comment_no_app);
        }
    }
}
