/*
 * Inflates a board of share buttons and, on a click, configures one class-wide Umeng social
 * service for the chosen platform from the current ShareParams, then posts the share. The service
 * is a static field created once when the class loads, so every board instance writes into the
 * same object. Each click rebuilds that platform's handler and media before postShare runs, so the
 * last configuration wins. setShareParams must be called before any click, because every step
 * returns early while the params are null. A post that completes with code 200 is reported through
 * the params' share listener.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.model.ShareParams;
import cn.lorlemex.utils.ResUtil;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareBoardView extends RelativeLayout implements View.OnClickListener {
    /**
     * Set by setShareParams and null until then, which turns every share path into a no-op.
     */
    protected ShareParams mShareParams;

    public ShareBoardView(Context context) {
        // Delegates with no attributes and style 0, so the layout is inflated and the buttons are
        // wired in one place.
        this(context, null, 0);
    }

    public ShareBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is attached to this view. Each button id is looked up and wired only if it
        // exists, so a layout may leave out any platform without failing.
        inflate(getContext(), R.layout.layout_share_board_powerstrip, this);
        if (findViewById(R.id.wechat) != null) {
            findViewById(R.id.wechat).setOnClickListener(this);
        }
        if (findViewById(R.id.wechat_circle) != null) {
            findViewById(R.id.wechat_circle).setOnClickListener(this);
        }
        if (findViewById(R.id.qq) != null) {
            findViewById(R.id.qq).setOnClickListener(this);
        }
        if (findViewById(R.id.qzone) != null) {
            findViewById(R.id.qzone).setOnClickListener(this);
        }
        if (findViewById(R.id.weibo) != null) {
            findViewById(R.id.weibo).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the five platform ids start a share; any other clicked view is ignored.
        switch (v.getId()) {
            case R.id.wechat:
            case R.id.wechat_circle:
            case R.id.qq:
            case R.id.qzone:
            case R.id.weibo:
                performShare(v.getId());
                break;
        }
    }

    protected void performShare(int id) {
        // The plain content is set as the service's default text first; a later platform step may
        // replace the media or, for Weibo, the text itself.
        if (mShareParams == null || mUMSocialService == null) {
            return;
        }
        mUMSocialService.setShareContent(mShareParams.mContent);
        // WeChat is the fallback target; each known id below overwrites both the handler setup and
        // the platform passed to postShare.
        SHARE_MEDIA pf = SHARE_MEDIA.WEIXIN;
        switch (id) {
            case R.id.wechat:
                addWXplatform();
                pf = SHARE_MEDIA.WEIXIN;
                break;
            case R.id.wechat_circle:
                addWXGroupPlatform();
                pf = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case R.id.qq:
                addQQPlatform();
                pf = SHARE_MEDIA.QQ;
                break;
            case R.id.qzone:
                addQQQZonePlatform();
                pf = SHARE_MEDIA.QZONE;
                break;
            case R.id.weibo:
                addSinaPlatform();
                pf = SHARE_MEDIA.SINA;
                break;
        }
        postShare(pf);
    }

    /**
     * Shared by all instances and handed out by getUmSocialService; it is created in the static
     * block below.
     */
    private static UMSocialService mUMSocialService;

    static {
        mUMSocialService = UMServiceFactory.getUMSocialService("com.umeng.share");
    }

    private void addWXplatform() {
        if (mShareParams == null || mShareParams.mActivity == null || mUMSocialService == null) {
            return;
        }
        // A new handler is built and registered on every WeChat share, with compression toasts
        // turned off.
        UMWXHandler wxHandler = new UMWXHandler(mShareParams.mActivity, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        wxHandler.showCompressToast(false);
        wxHandler.addToSocialSDK();
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setTargetUrl(mShareParams.mShareUrl);
        // Both branches set the same title and content. Only the image differs: the remote URL
        // when one is given, otherwise the launcher icon.
        if (!TextUtils.isEmpty(mShareParams.mImageUrl)) {
            weixinContent.setTitle(mShareParams.mTitle);
            weixinContent.setShareContent(mShareParams.mContent);
            weixinContent.setShareImage(new UMImage(mShareParams.mActivity, mShareParams.mImageUrl));
        } else {
            weixinContent.setTitle(mShareParams.mTitle);
            weixinContent.setShareContent(mShareParams.mContent);
            weixinContent.setShareImage(new UMImage(mShareParams.mActivity, R.mipmap.ic_launcher));
        }
        mUMSocialService.setShareMedia(weixinContent);
    }

    private void addWXGroupPlatform() {
        if (mShareParams == null || mShareParams.mActivity == null || mUMSocialService == null) {
            return;
        }
        UMWXHandler wxCircleHandler = new UMWXHandler(mShareParams.mActivity, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        // setToCircle routes this handler to the circle target, matching SHARE_MEDIA.WEIXIN_CIRCLE
        // in performShare.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.showCompressToast(false);
        wxCircleHandler.addToSocialSDK();
        CircleShareContent circleMedia = new CircleShareContent();
        UMImage umImage;
        if (!TextUtils.isEmpty(mShareParams.mImageUrl)) {
            circleMedia.setTitle(mShareParams.mTitle);
            circleMedia.setShareContent(mShareParams.mContent);
            umImage = new UMImage(mShareParams.mActivity, mShareParams.mImageUrl);
        } else {
            circleMedia.setTitle(mShareParams.mTitle);
            circleMedia.setShareContent(mShareParams.mContent);
            umImage = new UMImage(mShareParams.mActivity, R.mipmap.ic_launcher);
        }
        circleMedia.setShareImage(umImage);
        circleMedia.setTargetUrl(mShareParams.mShareUrl);
        mUMSocialService.setShareMedia(circleMedia);
    }

    private void addQQPlatform() {
        if (mShareParams == null || mShareParams.mActivity == null || mUMSocialService == null) {
            return;
        }
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mShareParams.mActivity, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setTitle(mShareParams.mTitle);
        // Empty content falls back to a fixed built-in description. The image falls back to the
        // launcher icon when no URL is given.
        qqShareContent.setShareContent(TextUtils.isEmpty(mShareParams.mContent) ? "可以APP设定开关的插排，生活必备，智能发烧友的掌中宝" : mShareParams.mContent);
        qqShareContent.setTargetUrl(mShareParams.mShareUrl);
        if (TextUtils.isEmpty(mShareParams.mImageUrl)) {
            qqShareContent.setShareImage(new UMImage(mShareParams.mActivity, R.mipmap.ic_launcher));
        } else {
            qqShareContent.setShareImage(new UMImage(mShareParams.mActivity, mShareParams.mImageUrl));
        }
        mUMSocialService.setShareMedia(qqShareContent);
    }

    private void addQQQZonePlatform() {
        if (mShareParams == null || mShareParams.mActivity == null || mUMSocialService == null) {
            return;
        }
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mShareParams.mActivity, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qZoneSsoHandler.addToSocialSDK();

        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setTitle(mShareParams.mTitle);
        // Same text and image fallbacks as the QQ path.
        qzone.setShareContent(TextUtils.isEmpty(mShareParams.mContent) ? "可以APP设定开关的插排，生活必备，智能发烧友的掌中宝" : mShareParams.mContent);
        qzone.setTargetUrl(mShareParams.mShareUrl);
        if (TextUtils.isEmpty(mShareParams.mImageUrl)) {
            qzone.setShareImage(new UMImage(mShareParams.mActivity, R.mipmap.ic_launcher));
        } else {
            qzone.setShareImage(new UMImage(mShareParams.mActivity, mShareParams.mImageUrl));
        }
        mUMSocialService.setShareMedia(qzone);
    }

    private void addSinaPlatform() {
        // Unlike the other platforms there is no activity check here. Text and image go onto the
        // service itself rather than onto a platform media object.
        if (mShareParams == null || mUMSocialService == null) {
            return;
        }
        SinaSsoHandler sinaSsoHandler = new SinaSsoHandler();
        mUMSocialService.getConfig().setSsoHandler(sinaSsoHandler);
        // slen reserves room in a 135-character budget for the URL and the suffix. The URL is
        // counted at half its length, rounded up.
        int slen = 0;
        if (!TextUtils.isEmpty(mShareParams.mShareUrl)) {
            int len = (int) Math.ceil(((double) mShareParams.mShareUrl.length()) / 2);
            slen += len;
        }
        String suffix = ResUtil.getString(R.string.share_suffix);
        slen += suffix.length();
        String shareContent = mShareParams.mContent;
        if (!TextUtils.isEmpty(mShareParams.mTitle)) {
            // A non-empty title is prepended in brackets on its own line, and it counts toward the
            // cut below.
            shareContent = "【" + mShareParams.mTitle + "】\n" + shareContent;
        }
        // With a 40-character URL (20 reserved) and a 10-character suffix, slen is 30 and the text
        // is cut to at most 105 characters; shorter text is kept whole.
        final int maxLen = Math.min(shareContent.length(), 135 - slen);
        // The final post is the cut body, a newline, then the URL and the suffix, both added
        // uncut.
        mUMSocialService.setShareContent(shareContent.substring(0, maxLen) + "\n" + mShareParams.mShareUrl + suffix);
        if (TextUtils.isEmpty(mShareParams.mImageUrl)) {
            mUMSocialService.setShareImage(new UMImage(mShareParams.mActivity, R.mipmap.ic_launcher));
        } else {
            mUMSocialService.setShareImage(new UMImage(mShareParams.mActivity, mShareParams.mImageUrl));
        }
        sinaSsoHandler.setTargetUrl(mShareParams.mShareUrl);
    }

    private void postShare(SHARE_MEDIA pf) {
        if (mShareParams == null || mShareParams.mActivity == null) {
            return;
        }
        // The SDK's own toasts are closed before posting, so results reach the caller only through
        // the params listener.
        mUMSocialService.getConfig().closeToast();
        mUMSocialService.postShare(mShareParams.mActivity, pf, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                // Only status 200 counts as success; other codes, like the start callback, are
                // dropped without notice.
                if (eCode == 200) {
                    if (mShareParams.mShareListener != null) {
                        mShareParams.mShareListener.onShareSucceed();
                    }
                }
            }
        });
    }

    /**
     * Maps a button id to a platform label, with an empty string for any other id. Weibo maps to
     * WEIBO, while performShare posts to SHARE_MEDIA.SINA.
     */
    public String getPlatform(int id) {
        String platForm = "";
        if (id == R.id.wechat) {
            platForm = "WEIXIN";
        } else if (id == R.id.wechat_circle) {
            platForm = "WEIXIN_CIRCLE";
        } else if (id == R.id.qq) {
            platForm = "QQ";
        } else if (id == R.id.qzone) {
            platForm = "QZONE";
        } else if (id == R.id.weibo) {
            platForm = "WEIBO";
        }
        return platForm;
    }

    public interface OnShareListener {
        void onShareSucceed();
    }

    /**
     * Replaces the params used by the next click; it does not start a share.
     */
    public void setShareParams(ShareParams params) {
        mShareParams = params;
    }

    /**
     * Exposes the single service instance that every board configures.
     */
    public static UMSocialService getUmSocialService() {
        return mUMSocialService;
    }
}
