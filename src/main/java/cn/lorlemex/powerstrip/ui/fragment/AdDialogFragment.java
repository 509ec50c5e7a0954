/*
 * Shows a pop-up ad as a dialog: a remote image, an optional close button and an optional link
 * that opens in a web page fragment. newInstance packs a PopupAd into the argument Bundle,
 * onCreate reads it back into fields, and onViewCreated wires the views and may start a countdown.
 * The countdown posts a message to mHandler, which dismisses the dialog when it arrives. onDismiss
 * clears the handler's queue so no pending timeout outlives the dialog.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.helper.FrescoHelper;
import cn.lorlemex.powerstrip.model.PopupAd;
import cn.lorlemex.powerstrip.ui.BaseActivity;
import cn.lorlemex.utils.LogUtil;

import com.facebook.drawee.view.SimpleDraweeView;

public class AdDialogFragment extends DialogFragment {

    public static final String AD_IMG_URL = "image";
    public static final String AD_URL = "url";
    public static final String AD_TITLE = "title";
    public static final String AD_DURATION = "duration";
    public static final String AD_CAN_CLOSE = "canClose";
    public static final String AD_INTERVAL = "interval";

    /**
     * Used only as the message "what" code for the auto-dismiss timeout; being static, every
     * instance posts and matches the same code on its own handler.
     */
    private static int mMsgTimeOut = 0;
    private SimpleDraweeView mIvAd;
    private String mImgUrl;
    private String mUrl;
    private String mTitle;
    private long mDuration;
    private boolean mCanClose;

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == mMsgTimeOut){
                // The timeout dismisses only while the dialog is showing and the fragment is
                // resumed; otherwise the message is consumed and the dialog is left as it is.
                if (getDialog() != null && getDialog().isShowing() && isResumed()) {
                    try{
                        AdDialogFragment.this.dismiss();
                    }catch (IllegalArgumentException e){
                        LogUtil.e("Error dismissing");
                    }
                }
            }
            return true;
        }
    });

    /**
     * The caller must pass a non-null PopupAd. Its fields travel through the argument Bundle, so
     * they come back intact when the framework re-creates the fragment.
     */
    public static AdDialogFragment newInstance(PopupAd popupAd) {
        AdDialogFragment frag = new AdDialogFragment();
        Bundle args = new Bundle();
        args.putString(AD_IMG_URL, popupAd.getImage());
        args.putString(AD_URL, popupAd.getUrl());
        args.putString(AD_TITLE, popupAd.getTitle());
        args.putLong(AD_DURATION, popupAd.getDuration());
        args.putBoolean(AD_CAN_CLOSE, popupAd.isCanClose());
        args.putLong(AD_INTERVAL, popupAd.getInterval());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mImgUrl = bundle.getString(AD_IMG_URL);
            // With no image URL the other fields stay at their defaults.
            if(TextUtils.isEmpty(mImgUrl)){
                return;
            }
            mUrl = bundle.getString(AD_URL);
            mTitle = bundle.getString(AD_TITLE);
            mDuration = bundle.getLong(AD_DURATION, 0);
            // Falls back to closable when the key is missing, but only once an image URL is
            // present; with an empty URL, mCanClose keeps its field default of false.
            mCanClose = bundle.getBoolean(AD_CAN_CLOSE, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance, with its fields and handler, across configuration changes instead
        // of re-creating it.
        setRetainInstance(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The title bar is removed here because the dialog's content view is not set yet; a
        // transparent window background lets the layout's own shape show.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.image_ad_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIvAd = (SimpleDraweeView) view.findViewById(R.id.iv_image_ad);
        ImageView ivDismiss = (ImageView) view.findViewById(R.id.iv_close);
        if(ivDismiss != null) {
            // When closing is not allowed, the close button is hidden and the countdown below
            // never starts, so the dialog cannot close by itself.
            if (mCanClose) {
                ivDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getDialog() != null && getDialog().isShowing() && isResumed()) {
                            try{
                                AdDialogFragment.this.dismiss();
                            }catch (IllegalArgumentException e){
                                LogUtil.e("Error dismissing");
                            }
                        }
                    }
                });
            }else{
                ivDismiss.setVisibility(View.INVISIBLE);
            }
        }
        // Without an image URL nothing is loaded and no click handler is set, even if a link URL
        // exists.
        if(mIvAd != null && !TextUtils.isEmpty(mImgUrl)){
            FrescoHelper.loadImage(mIvAd, Uri.parse(mImgUrl), ImageView.ScaleType.CENTER_INSIDE, null);
            if(!TextUtils.isEmpty(mUrl)){
                mIvAd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getDialog() != null && getDialog().isShowing() && isResumed()) {
                            try{
                                AdDialogFragment.this.dismiss();
                            }catch (IllegalArgumentException e){
                                LogUtil.e("Error dismissing");
                            }
                        }
                        // Opening the link needs the host activity to be a BaseActivity; the title
                        // is added only when non-empty, so the web page fragment sees it as absent
                        // otherwise.
                        Bundle bundle =new Bundle();
                        bundle.putString("url", mUrl);
                        if(!TextUtils.isEmpty(mTitle)){
                            bundle.putString("title", mTitle);
                        }
                        ((BaseActivity) getActivity()).startFragment(WebViewFragment.class, bundle);
                    }
                });
            }
        }

        //倒计时
        if(mDuration > 0 && mCanClose){
            // Duration is in seconds: a duration of 5 posts the timeout after 5 * 1000 = 5000 ms.
            mHandler.sendEmptyMessageDelayed(mMsgTimeOut, mDuration * 1000);
        }
    }

    /**
     * 退出时删除掉消息队列
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if(mHandler != null){
            // A null token removes every pending message and callback, including the timeout, so
            // it cannot fire after the dialog is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
