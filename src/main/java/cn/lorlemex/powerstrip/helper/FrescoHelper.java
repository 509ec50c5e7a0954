/*
 * Sets the scale type and the image URI on a drawee view in one call.
 */
package cn.lorlemex.powerstrip.helper;

import android.net.Uri;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 以指定缩放方式显示图片
 */
public final class FrescoHelper {
    private FrescoHelper() {}

    /**
     * @param onSet 设置图片后执行，可为 null
     */
    public static void loadImage(SimpleDraweeView view, Uri uri, ImageView.ScaleType scaleType, Runnable onSet) {
        view.setScaleType(scaleType);
        view.setImageURI(uri);
        // onSet runs on the calling thread right after setImageURI returns, not when the image
        // finishes loading.
        if (onSet != null) {
            onSet.run();
        }
    }
}
