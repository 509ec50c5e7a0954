package cn.lorlemex.utils;

import android.content.Context;

/**
 * dp、sp 与 px 换算
 */
public final class DensityUtil {
    private DensityUtil() {}

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2sp(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
