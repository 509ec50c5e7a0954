/*
 * Sets up the app process once. onCreate stores the singleton, creates a main-looper Handler,
 * configures and starts the device SDK, gets the push agent and registers two device listeners.
 * Static helpers then let any code post work to the UI thread or cancel it. Screens such as
 * ReusingActivity add themselves to a shared list so that finishAllActivity can close them
 * together. The runUiThread and cancelRunnable helpers need onCreate to have run first, because
 * sHandler is null until then.
 */
package cn.lorlemex.powerstrip;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import cn.lorlemex.powerstrip.helper.DeviceManager;

import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.linkus.sdk.manager.ManagerFactory;

/**
 * 应用入口：SDK 初始化、当前界面、主线程任务与已打开界面列表
 */
public class AppApplication extends Application {
    /**
     * 服务器地址的设置（Java 系统属性），为空时保持 SDK 代码中的默认值
     */
    public static final String PROP_XMPP_HOST = "powerstrip.xmppHost";
    public static final String PROP_HTTP_HOST = "powerstrip.httpHost";

    /**
     * Set in onCreate; getInstance returns null before the Application is created.
     */
    private static AppApplication sInstance;
    private static Handler sHandler;
    /**
     * Filled by addActivity and emptied by removeActivity or finishAllActivity; an Activity added
     * twice appears twice, and each removeActivity call drops one occurrence.
     */
    private static final List<Activity> sActivityList = new ArrayList<Activity>();

    /** 最近启动的界面 */
    public static Activity mTaskTopActivity;
    public static Fragment mTaskTopFragment;
    public static PushAgent mPushAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sHandler = new Handler(Looper.getMainLooper());
        // SDK 在类加载时复制地址，必须最先设置
        ManagerFactory.setEnvironment(System.getProperty(PROP_XMPP_HOST, ""), System.getProperty(PROP_HTTP_HOST, ""));
        ManagerFactory.init(this, getCacheDir(), false);
        mPushAgent = PushAgent.getInstance(this);
        DeviceManager.registInviteControlDeviceListener();
        DeviceManager.registCancelledAuthListener();
    }

    public static AppApplication getInstance() {
        return sInstance;
    }

    public static void runUiThread(Runnable runnable) {
        sHandler.post(runnable);
    }

    public static void runUiThread(Runnable runnable, long delayMillis) {
        sHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * 取消尚未执行的任务（null 不取消任何任务）
     */
    public static void cancelRunnable(Runnable runnable) {
        sHandler.removeCallbacks(runnable);
    }

    public static boolean isTaskTopActivity(Activity activity) {
        // A null argument never matches, even when no top activity has been recorded.
        return activity != null && activity == mTaskTopActivity;
    }

    public static void addActivity(Activity activity) {
        sActivityList.add(activity);
    }

    public static void removeActivity(Activity activity) {
        sActivityList.remove(activity);
    }

    public static void finishAllActivity() {
        // Iterates over a copy so that a removeActivity call made while an activity finishes
        // cannot disturb the loop.
        for (Activity activity : new ArrayList<Activity>(sActivityList)) {
            activity.finish();
        }
        // Cleared afterwards so that entries are gone even for activities whose onDestroy has not
        // run yet.
        sActivityList.clear();
    }
}
