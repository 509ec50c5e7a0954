package cn.lorlemex.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.helper.PreferenceManager;

import com.umeng.update.UmengUpdateAgent;

/**
 * 应用版本与升级检查
 */
public final class VersionUtil {
    /** 产品配置给出的升级方式，存于公共 SharedPreferences */
    public static final String KEY_UPDATE_TYPE = "update_type";
    public static final String TYPE_UPDATE_DEFAULT = "0";
    public static final String TYPE_UPDATE_FORCE = "1";

    private VersionUtil() {}

    /**
     * 强制升级时每次都检查（忽略用户“忽略此版”），否则按默认方式检查
     */
    public static void checkVersionUpdate(Context context) {
        UmengUpdateAgent.setUpdateListener(null);
        if (TYPE_UPDATE_FORCE.equals(PreferenceManager.getInstance().getSharedString(KEY_UPDATE_TYPE, TYPE_UPDATE_DEFAULT))) {
            UmengUpdateAgent.forceUpdate(context);
        } else {
            UmengUpdateAgent.update(context);
        }
    }

    public static String getAppVersionName() {
        Context context = AppApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
