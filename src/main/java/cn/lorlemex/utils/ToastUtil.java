/*
 * Shows toasts from a string resource or from text, using the application instance whenever no
 * context is given. The context overloads pass their arguments down one level at a time: short and
 * long set the duration, the three-argument toast adds bottom gravity, and the four-argument one
 * adds a vertical offset read once from a dimension. The five-argument toast then builds and shows
 * a fresh Toast. The shortToast overloads that take no context instead keep one cached Toast and
 * only change its text on each call.
 */
package cn.lorlemex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;

public final class ToastUtil {
    private static Toast mToast;
    /**
     * This is the offset in pixels, and 0 means it has not been loaded yet, so a dimension that
     * really is 0 would be read again on every call.
     */
    private static int DELTA_Y;

    private ToastUtil() {}

    /**
     * The text is looked up through the application instance, not through the context argument.
     */
    public static void shortToast(Context context, int resId) {
        toast(context, AppApplication.getInstance().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void shortToast(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void longToast(Context context, int resId) {
        toast(context, AppApplication.getInstance().getString(resId), Toast.LENGTH_LONG);
    }

    public static void longToast(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_LONG);
    }

    public static void toast(Context context, CharSequence text, int duration) {
        toast(context, text, duration, Gravity.BOTTOM);
    }

    public static void toast(Context context, CharSequence text, int duration, int gravity) {
        if (context == null) {
            context = AppApplication.getInstance();
        }
        if (DELTA_Y == 0) {
            final Resources res = context.getResources();
            DELTA_Y = res.getDimensionPixelSize(R.dimen.toast_delta_y);
        }
        toast(context, text, duration, gravity, DELTA_Y);
    }

    public static void toast(Context context, CharSequence text, int duration, int gravity, int deltaY) {
        if (context == null) {
            context = AppApplication.getInstance();
        }
        final Toast toast = Toast.makeText(context, text, duration);
        // The horizontal offset is always 0, and deltaY is the vertical offset for the chosen
        // gravity.
        toast.setGravity(gravity, 0, deltaY);
        toast.show();
    }

    public static void shortToast(CharSequence text) {
        // Null or empty text shows nothing. The Toast is created once with the application context
        // and later calls only replace its text, so its duration is always short.
        if (!TextUtils.isEmpty(text)) {
            if (mToast == null) {
                mToast = Toast.makeText(AppApplication.getInstance(), text.toString(), Toast.LENGTH_SHORT);
            }
            mToast.setText(text);
            mToast.show();
        }
    }


    public static void shortToast(int res) {
        // Resource id 0 is skipped because no resource has that id.
        if (res != 0) {
            if (mToast == null) {
                mToast = Toast.makeText(AppApplication.getInstance(), res, Toast.LENGTH_SHORT);
            }
            mToast.setText(res);
            mToast.show();
        }
    }
}
