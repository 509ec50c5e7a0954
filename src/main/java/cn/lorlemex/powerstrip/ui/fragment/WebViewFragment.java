/*
 * Shows a web page in a WebView under a title bar, configured from fragment arguments. onCreate
 * reads the title, the start URL and the share fields. In troubleshooting mode it also takes a
 * category list, and the first entry's URL becomes the start page. onViewCreated looks up the
 * views, then initView sets up the title bar and WebView and loads the URL through loadUrl, which
 * is also used when a category is picked. Page scripts can replace the share fields through the
 * JavaScript bridge before the share button reads them, and file-input requests pass their
 * callback through mUploadMessage to onActivityResult.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.lorlemex.powerstrip.NetCode;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.model.ProblemCategory;
import cn.lorlemex.powerstrip.model.ProblemCategoryConfig;
import cn.lorlemex.powerstrip.model.ShareParams;
import cn.lorlemex.powerstrip.ui.BaseTitleFragment;
import cn.lorlemex.powerstrip.ui.adapter.ProblemCategoryAdapter;
import cn.lorlemex.powerstrip.ui.widget.LimitClickOnClickListener;
import cn.lorlemex.utils.PosterUtil;
import cn.lorlemex.utils.ShareUtil;
import cn.lorlemex.utils.ToastUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于显示webview
 */

public class WebViewFragment extends BaseTitleFragment {

    private WebView mWebView;
    private String webViewTitle;
    private String url;
    private String shareUrl;
    private String shareTitle;
    private String shareContent;
    private String shareImgUrl;
    private RelativeLayout rlProblemCategory;
    private ListView lvProblemCategory;
    /**
     * Categories shown in the overlay list; they stay null outside troubleshooting mode or when
     * the data argument is missing, and list positions index straight into them.
     */
    private List<ProblemCategory> mProblemCategories;

    /**
     * Request code used by every file-chooser launch; onActivityResult acts only on results
     * carrying it.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Pending upload callback from the page, set by an openFileChooser overload and cleared after
     * one answer in onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;

    private ImageView ivBack;
    private ImageView ivShare;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            webViewTitle = getArguments().getString("title");
            url = getArguments().getString("url");
            shareUrl = getArguments().getString("shareUrl");
            shareTitle = getArguments().getString("shareTitle");
            shareContent = getArguments().getString("shareContent");
            shareImgUrl = getArguments().getString("shareImgUrl");
            // The category list is used only when the troubleshooting flag is set and the data
            // argument is a ProblemCategoryConfig; with one or more entries the first entry's URL
            // overrides the url argument, so with three categories the first one's page opens.
            if (getArguments().getBoolean("isTroubleShooting", false)) {
                if (getArguments().getSerializable("data") != null
                        && getArguments().getSerializable("data") instanceof ProblemCategoryConfig) {
                    ProblemCategoryConfig problemCategoryConfig = (ProblemCategoryConfig) getArguments().getSerializable("data");
                    mProblemCategories = problemCategoryConfig.powerstripFAQ;
                    if (mProblemCategories != null && mProblemCategories.size() >= 1) {
                        url = mProblemCategories.get(0).getUrl();
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivShare = (ImageView) findViewById(R.id.title_right_btn);
        mWebView = (WebView) findViewById(R.id.webView);
        rlProblemCategory = (RelativeLayout) findViewById(R.id.rl_probleam_category);
        lvProblemCategory = (ListView) findViewById(R.id.lv_probleam_category);
        // The views must be looked up before initView and setListeners, which both use these
        // fields; the adapter gets mProblemCategories as it is, null included outside
        // troubleshooting mode.
        lvProblemCategory.setAdapter(new ProblemCategoryAdapter(mProblemCategories, getActivity()));
        initView();
        setListeners();
    }

    @Override
    public void onDestroy() {
        // Releases the WebView before the parent teardown; the null check covers a fragment
        // destroyed before onViewCreated ran.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            // A cancelled chooser or a missing intent yields null, which still answers the page's
            // callback; clearing it afterwards means a later result with the same code is ignored.
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }


    @Override
    protected int getContentViewID() {
        return R.layout.fragment_webview;
    }

    public void refresh() {
        // Needs onViewCreated to have run, since mWebView is unset before then.
        mWebView.reload();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "HandlerLeak"})
    public void initView() {
        initTitleBar();
        initWebView();
    }

    private void initTitleBar() {
        if (!TextUtils.isEmpty(webViewTitle)) {
            mTitleBar.setTitleTxt(webViewTitle);
        }
        mTitleBar.setLeftButtonImg(R.mipmap.back_icon);
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });

        // In troubleshooting mode the right button toggles the category overlay instead of
        // sharing; setListeners sets the share icon only in the other case.
        if (getArguments() != null && getArguments().getBoolean("isTroubleShooting", false)) {
            mTitleBar.setRightButtonImg(R.mipmap.menu_right_common_problem);
            mTitleBar.setRightBtnOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseProblemCategories();
                }
            });
        }
    }

    private void chooseProblemCategories() {
        // Only GONE counts as hidden, so an INVISIBLE overlay would be treated as shown and set to
        // GONE.
        if (rlProblemCategory.getVisibility() == View.GONE) {
            rlProblemCategory.setVisibility(View.VISIBLE);
        } else {
            rlProblemCategory.setVisibility(View.GONE);
        }
    }

    private void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Any SSL certificate error cancels that load rather than continuing it.
        mWebView.setWebViewClient(new MMWebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        mWebView.setWebChromeClient(new MMWebChromeClient());
        //开启 DOM storage API 功能
        mWebView.getSettings().setDomStorageEnabled(true);
        //开启 Application Caches 功能
        String appCachePath = this.getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        // The app cache goes in the application's cache directory and is enabled a few lines later
        // with default cache mode.
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());
        // Exposes MMJSBridge to page scripts under the name MMJSBridge; it is registered before
        // loadUrl so the first page already has it.
        mWebView.addJavascriptInterface(new MMJSBridge(), "MMJSBridge");
        loadUrl(url);
    }

    private void setListeners() {
        // Outside troubleshooting mode the right button becomes a share button; the listener is
        // attached to ivShare, the title bar's right button view.
        if (!getArguments().getBoolean("isTroubleShooting", false)) {
            mTitleBar.setRightButtonImg(R.mipmap.title_share);
            ivShare.setOnClickListener(new LimitClickOnClickListener() {
                @Override
                public void onLimitClick(View v) {
                    ShareParams shareParams = new ShareParams(getActivity());
                    shareParams.mTitle = shareTitle;
                    shareParams.mContent = shareContent;
                    shareParams.mImageUrl = shareImgUrl;
                    // Share values are read at click time, so values sent by the page through
                    // initShare win over the arguments; with no share URL the page currently shown
                    // is shared.
                    shareParams.mShareUrl = TextUtils.isEmpty(shareUrl) ? mWebView.getUrl() : shareUrl;
                    ShareUtil.doOpenShare(shareParams);
                }
            });
        }

        rlProblemCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlProblemCategory.setVisibility(View.GONE);
            }
        });

        // A touch that starts on the overlay hides it, and returning false lets the click listener
        // and other handling still see the event.
        rlProblemCategory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    rlProblemCategory.setVisibility(View.GONE);
                }
                return false;
            }
        });

        lvProblemCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                rlProblemCategory.setVisibility(View.GONE);
                // position indexes mProblemCategories directly, and the picked URL also replaces
                // the url field.
                ProblemCategory problemCategory = mProblemCategories.get(position);
                url = problemCategory.getUrl();
                loadUrl(url);
            }
        });
    }

    private void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("http")) {
                //包含http，加载外链
                mWebView.loadUrl(PosterUtil.appendUrlExtraParam(url));
            } else if (url.startsWith("/")) {
                //以/开头，加载相对于域名的资源
                mWebView.loadUrl(PosterUtil.appendUrlExtraParam(NetCode.cdnHost()+url));
            } else {
                mWebView.loadUrl("http://" + url +"/");
            }
        }
    }

    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are not handled in the WebView; the download URL goes to whichever app
            // handles ACTION_VIEW for it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Methods callable from page JavaScript: eval returns an empty string and onReady, invoke and
     * share have empty bodies, so only initShare, go and showToast affect the app.
     */
    public class MMJSBridge {
        @JavascriptInterface
        public Object eval(String val) {
            return "";
        }

        @JavascriptInterface
        public void onReady(String ready) {
        }

        @JavascriptInterface
        public void invoke(String method, String params) {
        }

        @JavascriptInterface
        public void initShare(String share) {
            try {
                // A string that fails to parse throws before any field changes; for valid JSON
                // only the keys present overwrite their field, so {"shareTitle":"A"} changes the
                // title and keeps the other three.
                JSONObject jo = new JSONObject(share);
                if (jo.has("shareUrl")) {
                    shareUrl = jo.getString("shareUrl");
                }
                if (jo.has("shareTitle")) {
                    shareTitle = jo.getString("shareTitle");
                }
                if (jo.has("shareContent")) {
                    shareContent = jo.getString("shareContent");
                }
                if (jo.has("shareImgUrl")) {
                    shareImgUrl = jo.getString("shareImgUrl");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void share(String url, String content, String imgUrl) {
        }

        @JavascriptInterface
        public void go(String url) {
            // The new page gets only a url argument, so it opens with no title and no share
            // values, and not in troubleshooting mode.
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            startFragment(WebViewFragment.class, bundle);
        }

        @JavascriptInterface
        public void showToast(String toast) {
            ToastUtil.shortToast(getContext(), toast);
        }


    }

    class MMWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 处理ps://schema
            boolean result = true;
            if (url != null && url.startsWith("ps://")) {
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ex) {
                    result = false;
                }
            } else {
                view.loadUrl(url);
            }
            return result;
        }
    }

    class MMWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // A non-empty message shows a dialog and cancels the JS result at once, so page script
            // goes on without waiting for the dialog; a null or empty message returns false and
            // falls back to default handling.
            boolean ret = false;
            if (message != null && message.length() != 0) {
                new AlertDialog.Builder(getActivity()).setTitle("").setMessage(message)
                        .show();
                ret = true;
                result.cancel();
            }
            return ret;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult res) {
            return super.onJsPrompt(view, url, message, defaultValue, res);
        }

        //<input type=file>
        @Override
        public void openFileChooser(
                ValueCallback<Uri> uploadMsg,
                String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "请选择文件"), FILECHOOSER_RESULTCODE);
        }


        //<input type=file>
        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType) {
            // A second chooser request before a result arrives replaces the stored callback, so
            // only the latest request is answered.
            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "请选择文件"),
                    FILECHOOSER_RESULTCODE);
        }

        //<input type=file>
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "请选择文件"),
                    FILECHOOSER_RESULTCODE);
        }

    }
}
