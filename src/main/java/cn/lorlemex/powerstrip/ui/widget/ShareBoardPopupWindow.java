/*
 * Full-width popup whose content is a ShareBoardView filled with the given share parameters.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lorlemex.powerstrip.model.ShareParams;

/**
 * 底部弹出的分享面板，点击外部关闭
 */
public class ShareBoardPopupWindow extends PopupWindow {

    public ShareBoardPopupWindow(Activity activity, ShareParams shareParams) {
        super(activity);
        ShareBoardView shareBoardView = new ShareBoardView(activity);
        shareBoardView.setShareParams(shareParams);
        setContentView(shareBoardView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable, with a background set, lets a touch outside the
        // panel or the back key dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
    }
}
