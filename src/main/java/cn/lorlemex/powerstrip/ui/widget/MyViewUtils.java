/*
 * Inflates a layout with the application context and no parent, so the root view's layout params
 * are not applied.
 */
package cn.lorlemex.powerstrip.ui.widget;

import android.view.View;

import cn.lorlemex.powerstrip.AppApplication;

/**
 * 以应用 Context 加载布局
 */
public final class MyViewUtils {
    private MyViewUtils() {}

    public static View inflate(int layoutId) {
        return View.inflate(AppApplication.getInstance(), layoutId, null);
    }
}
