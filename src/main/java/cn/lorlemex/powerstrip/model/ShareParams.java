/*
 * Mutable bag of share inputs; only the activity is set at construction, and the text fields and
 * listener are assigned afterwards.
 */
package cn.lorlemex.powerstrip.model;

import android.app.Activity;

import cn.lorlemex.powerstrip.ui.widget.ShareBoardView;

public class ShareParams {


    public String mShareObj;
    public String mContent;
    public String mImageUrl;
    public String mShareUrl;
    public String mTitle;
    public Activity mActivity;
    public ShareBoardView.OnShareListener mShareListener;

    public ShareParams(Activity activity) {
        mActivity = activity;
    }
}
