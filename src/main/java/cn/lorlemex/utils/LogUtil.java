/*
 * Wraps android.util.Log so each entry is tagged with the calling class, method and line, found
 * from the current thread's stack. Every log call first writes a separator at warn level under the
 * bare prefix tag, then the joined message under the generated tag. Debug, info and verbose output
 * is suppressed until setDebug(true) is called, while warn, error and wtf always log.
 */
package cn.lorlemex.utils;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {
    /**
     * Public and mutable. A null or empty value drops the prefix from generated tags, but line()
     * still uses it directly as its tag.
     */
    public static String tagPrefix = "smartcharge";
    /**
     * Starts false, so d, i and v do nothing until setDebug(true). Being static, the switch is
     * process-wide.
     */
    private static boolean mDebug = false;

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }

    private static void line() {
        Log.w(tagPrefix, "----------------------------------");
    }

    /**
     * Concatenates with no separator, so the messages "a" and 1 join to "a1". Null elements become
     * "null", and a null or empty array yields "".
     */
    private static String join(Object[] values) {
        String result = "";
        if (values != null && values.length != 0) {
            StringBuffer builder = new StringBuffer();
            for (Object value : values) {
                builder.append(String.valueOf(value));
            }
            result = builder.toString();
        }
        return result;
    }

    private static String generateTag(StackTraceElement caller) {
        String tag = "%s.%s(Line:%d)"; // 占位符
        String callerClazzName = caller.getClassName(); // 获取到类名
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        tag = String.format(tag, callerClazzName, caller.getMethodName(), caller.getLineNumber());
        if (!TextUtils.isEmpty(tagPrefix)) {
            tag = tagPrefix + ":" + tag;
        }
        return tag;
    }

    private static StackTraceElement getCallerStackTraceElement() {
        // The fixed index assumes a set number of frames above the real caller, including this
        // helper and the public log method. It must be called directly from one of those public
        // methods; a log method calling another, or a wrapper around them, would tag the wrong
        // frame.
        return Thread.currentThread().getStackTrace()[4];
    }

    public static void d(Object... messages) {
        if (mDebug) {
            StackTraceElement caller = getCallerStackTraceElement();
            String tag = generateTag(caller);
            line();
            Log.d(tag, join(messages));
        }
    }

    public static void e(Object... messages) {
        StackTraceElement caller = getCallerStackTraceElement();
        String tag = generateTag(caller);
        line();
        Log.e(tag, join(messages));
        // After logging, prints the stack trace of each Exception argument; other Throwables such
        // as Errors appear only through join.
        for (Object message : messages) {
            if (message instanceof Exception) {
                ((Exception) (message)).printStackTrace();
            }

        }
    }

    public static void i(Object... messages) {
        if (mDebug) {
            StackTraceElement caller = getCallerStackTraceElement();
            String tag = generateTag(caller);
            line();
            Log.i(tag, join(messages));
        }
    }

    public static void v(Object... messages) {
        if (mDebug) {
            StackTraceElement caller = getCallerStackTraceElement();
            String tag = generateTag(caller);
            line();
            Log.v(tag, join(messages));
        }
    }

    public static void w(Object... messages) {
        StackTraceElement caller = getCallerStackTraceElement();
        String tag = generateTag(caller);
        line();
        Log.w(tag, join(messages));
    }

    public static void wtf(Object... messages) {
        StackTraceElement caller = getCallerStackTraceElement();
        String tag = generateTag(caller);
        line();
        Log.wtf(tag, join(messages));
    }
}
