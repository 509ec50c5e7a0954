package cn.lorlemex.utils;

import android.net.Uri;

import cn.lorlemex.powerstrip.AppApplication;

/**
 * 从应用资源取字符串、颜色，生成资源图片的 Uri
 */
public final class ResUtil {
    private ResUtil() {}

    public static String getString(int resId) {
        return AppApplication.getInstance().getString(resId);
    }

    public static int getColor(int resId) {
        return AppApplication.getInstance().getResources().getColor(resId);
    }

    /**
     * res:// 形式的 Uri，路径为资源 id，供 SimpleDraweeView 显示
     */
    public static Uri genMipmapImgUri(int resId) {
        return new Uri.Builder().scheme("res").path(String.valueOf(resId)).build();
    }
}
