/*
 * Opens a share popup at the bottom of an activity, from either caller-built ShareParams or a
 * fixed default title, text and link. It keeps the last popup in a static field so closeOpenShare
 * can dismiss it.
 */
package cn.lorlemex.utils;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;

import cn.lorlemex.powerstrip.model.ShareParams;
import cn.lorlemex.powerstrip.ui.widget.ShareBoardPopupWindow;

public class ShareUtil {

    public final static String DefaultShareUrl = "http://app.example/share/index.html";
    public final static String DefaultTitle = "小萌智能插排——开关尽在掌握中";
    public final static String DefaultShareContent = "可以APP设定开关的插排，生活必备，智能发烧友的掌中宝";
    /**
     * Holds only the most recent popup; opening another replaces the reference without dismissing
     * the earlier one.
     */
    private static ShareBoardPopupWindow shareBoard;

    public static void doOpenShare(ShareParams shareParams) {
        // A null argument does nothing. An exception from showing is printed and swallowed, with
        // shareBoard already replaced.
        if (shareParams != null) {
            shareBoard = new ShareBoardPopupWindow(shareParams.mActivity, shareParams);
            try {
                shareBoard.showAtLocation(shareParams.mActivity.getWindow().getDecorView(),
                        Gravity.BOTTOM, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void shareApp(FragmentActivity activity) {
        ShareParams shareParams = new ShareParams(activity);
        shareParams.mTitle = DefaultTitle;
        shareParams.mContent = DefaultShareContent;
        shareParams.mShareUrl = DefaultShareUrl;

        doOpenShare(shareParams);
    }

    public static void closeOpenShare() {
        // Does nothing if no popup was opened. A dismissed popup stays referenced, so a later call
        // dismisses it again.
        if (shareBoard != null) {
            shareBoard.dismiss();
        }
    }
}
