/*
 * Writes leveled log messages to logcat and, once a file path is set, appends the same entries to
 * that file. Loggers are cached per tag. Each level method checks the shared debugger flag and
 * logLevel, labels the message with the caller's thread and source line from getCallerLocation,
 * and hands a formatted line to writeToFile. writeToFile queues the append on one background
 * thread, which opens the file with openLogFile and prefixes a timestamp from formatTime. Nothing
 * is logged anywhere until setDebuggerEnabled(true) is called.
 */
package net.alnetro.linkus.sdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinkusLogger {

    /**
     * Minimum level that is output, compared with the android.util.Log constants; the default
     * VERBOSE (2) lets all five methods through, while setting it to Log.WARN (5) silences i, v
     * and d.
     */
    public static int logLevel = Log.VERBOSE;
    private String tag;
    /**
     * Master switch for both logcat and file output; it starts false, so every log call is dropped
     * until it is enabled.
     */
    private static boolean debuggerEnabled = false;
    private static ExecutorService logExecutor = null;
    private static String logFilePath = null;
    private static boolean logFileEnabled = false;

    private static LinkusLogger instance = null;
    /**
     * One logger per tag, shared by every caller that asks for that tag.
     */
    private static Hashtable<String, LinkusLogger> loggers = new Hashtable<String, LinkusLogger>();

    static {
        // The default logger exists from class initialization; getInstance recreates it only if
        // the field is null.
        instance = getLogger("SmartCollar");
    }

    public static LinkusLogger getInstance() {
        if (instance == null) {
            instance = getLogger("SmartCollar");
        }
        return instance;
    }

    public static LinkusLogger getLogger(String tag) {
        LinkusLogger logger = loggers.get(tag);
        if (logger == null) {
            logger = new LinkusLogger(tag);
            loggers.put(tag, logger);
        }
        return logger;
    }

    private LinkusLogger(String tag) {
        this.tag = tag;
    }

    public static void setDebuggerEnabled(boolean enabled) {
        debuggerEnabled = enabled;
    }

    public static void setLogFile(String logFilePath) {
        LinkusLogger.logFilePath = logFilePath;
        // Only this method sets the file flag, so once set, file output stays on; the path is read
        // when each queued write runs, so a new path also applies to entries still waiting in the
        // queue.
        logFileEnabled = true;
    }

    /**
     * Walks the current stack from the top and skips native frames, Thread's own frames and frames
     * of this class, so the first frame left is the code that called a level method; it returns
     * that thread name, file and line, or null if every frame is skipped.
     */
    private String getCallerLocation() {
        String fileLine = null;

        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        if (stes == null)
            return null;
        for (StackTraceElement ste : stes) {
            if ((ste.isNativeMethod())
                    || (ste.getClassName().equals(Thread.class.getName()))
                    || (ste.getClassName().equals(getClass().getName()))) {
                continue;
            }
            return "[ " + Thread.currentThread().getName() + ": "
                    + ste.getFileName() + ":" + ste.getLineNumber() + " ]";
        }
        return fileLine;
    }

    public void i(Object message) {
        if ((debuggerEnabled) && (logLevel <= Log.INFO)) {
            String fileLine = getCallerLocation();
            // Without a caller location the tag is used in its place.
            if (fileLine == null) {
                fileLine = this.tag;
            }
            // A Throwable goes to logcat with its stack trace and to the file as the full trace
            // text; any other message is logged by its toString().
            if (message instanceof Throwable) {
                Log.i(this.tag, fileLine + "\n", (Throwable) message);
                writeToFile("[ [INFO] " + fileLine + ":] \n"
                        + Log.getStackTraceString((Throwable) message));
            } else {
                String log = "[ [INFO] " + fileLine + "]  - ";
                // A null message writes nothing to logcat but still writes the level prefix to the
                // file.
                if (message != null) {
                    Log.i(this.tag,
                            fileLine + " - " + message.toString());
                    log = log + message.toString();
                }
                writeToFile(log);
            }
        }
    }

    /**
     * VERBOSE (2) is the lowest standard level, so these messages pass only while logLevel is
     * VERBOSE or lower.
     */
    public void v(Object message) {
        if ((debuggerEnabled) && (logLevel <= Log.VERBOSE)) {
            String fileLine = getCallerLocation();
            if (fileLine == null) {
                fileLine = this.tag;
            }
            if (message instanceof Throwable) {
                Log.v(this.tag, fileLine + "\n", (Throwable) message);
                writeToFile("[ [VERBOSE] " + fileLine + ":] \n"
                        + Log.getStackTraceString((Throwable) message));
            } else {
                String log = "[ [VERBOSE] " + fileLine + "]  - ";
                if (message != null) {
                    Log.v(this.tag,
                            fileLine + " - " + message.toString());
                    log = log + message.toString();
                }
                writeToFile(log);
            }
        }
    }

    public void w(Object message) {
        if ((debuggerEnabled) && (logLevel <= Log.WARN)) {
            String fileLine = getCallerLocation();
            if (fileLine == null) {
                fileLine = this.tag;
            }

            // A LinkusException is logged once with its code; the return keeps the Throwable
            // branch below from logging it again, as in e.
            if (message instanceof LinkusException) {
                Log.w(this.tag,
                        "ERROR_CODE: " + ((LinkusException) message).getCode());
                Log.w(this.tag, fileLine + "\n", (Throwable) message);
                writeToFile("[ [WARN] " + fileLine + ":][ERROR_CODE: "
                        + ((LinkusException) message).getCode() + "]\n"
                        + Log.getStackTraceString((Throwable) message));
                return;
            }
            if (message instanceof Throwable) {
                Log.w(this.tag, fileLine + "\n", (Throwable) message);
                writeToFile("[ [WARN] " + fileLine + ":] \n"
                        + Log.getStackTraceString((Throwable) message));
            } else {
                String log = "[ [WARN] " + fileLine + "]  - ";
                if (message != null) {
                    Log.w(this.tag,
                            fileLine + " - " + message.toString());
                    log = log + message.toString();
                }
                writeToFile(log);
            }
        }
    }

    /**
     * ERROR (6) passes at every standard logLevel except ASSERT (7).
     */
    public void e(Object message) {
        if ((debuggerEnabled) && (logLevel <= Log.ERROR)) {
            String fileLine = getCallerLocation();
            if (fileLine == null) {
                fileLine = this.tag;
            }
            if (message instanceof LinkusException) {
                Log.e(this.tag,
                        "ERROR_CODE: " + ((LinkusException) message).getCode());
                Log.e(this.tag, fileLine + "\n", (Throwable) message);
                writeToFile("[ [ERROR] " + fileLine + ":][ERROR_CODE: "
                        + ((LinkusException) message).getCode() + "]\n"
                        + Log.getStackTraceString((Throwable) message));
                return;
            }

            if (message instanceof Throwable) {
                Log.e(this.tag, fileLine + "\n", (Throwable) message);
                writeToFile("[ [ERROR] " + fileLine + ":] \n"
                        + Log.getStackTraceString((Throwable) message));
            } else {
                String log = "[ [ERROR] " + fileLine + "]  - ";
                if (message != null) {
                    Log.e(this.tag,
                            fileLine + " - " + message.toString());
                    log = log + message.toString();
                }
                writeToFile(log);
            }
        }
    }

    /**
     * DEBUG (3) passes only while logLevel is VERBOSE or DEBUG.
     */
    public void d(Object message) {
        if ((debuggerEnabled) && (logLevel <= Log.DEBUG)) {
            String fileLine = getCallerLocation();
            if (fileLine == null) {
                fileLine = this.tag;
            }
            if (message instanceof Throwable) {
                Log.d(this.tag, fileLine + " \n",
                        (Throwable) message);
                writeToFile("[ [DEBUG] " + fileLine + ":] \n"
                        + Log.getStackTraceString((Throwable) message));
            } else {
                String log = "[ [DEBUG] " + fileLine + "]  - ";
                if (message != null) {
                    Log.d(this.tag, fileLine + " - "
                            + message.toString());
                    log = log + message.toString();
                }
                writeToFile(log);
            }
        }
    }

    /**
     * Writes run in submission order on one thread, so file lines keep the order of the calls. The
     * executor is created lazily under the class lock and never shut down.
     */
    private void writeToFile(final String log) {
        if (logFileEnabled) {
            // The lock makes concurrent first writes from several threads end up sharing one
            // executor.
            synchronized (LinkusLogger.class) {
                if (logExecutor == null) {
                    logExecutor = Executors.newSingleThreadExecutor();
                }
            }

            if (logExecutor != null) {
                logExecutor.execute(new Runnable() {
                    public void run() {
                        PrintWriter out = null;
                        try {
                            // The file is reopened in append mode for each entry and closed in
                            // finally, so no handle stays open between writes; if openLogFile
                            // returns null for an empty path, the FileWriter constructor throws
                            // and the entry is dropped after the catch prints the error.
                            File logFile = LinkusLogger.openLogFile(logFilePath);
                            out = new PrintWriter(new BufferedWriter(
                                    new FileWriter(logFile, true)));

                            out.println(formatTime(System
                                    .currentTimeMillis()) + "  " + log);
                            out.flush();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                    }
                });
            }
        }
    }

    private static String formatTime(long time) {
        String s = "";
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
        // pattern gives the date, 24-hour time and milliseconds after a comma, and a failure
        // returns an empty string.
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss,SSS", Locale.CHINA);
        try {
            s = format.format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Returns null only for an empty path; otherwise it creates the file if missing and returns it
     * even when it cannot be written, leaving the later writer to fail.
     */
    private static File openLogFile(String filePath) {
        File file = null;
        if (TextUtils.isEmpty(filePath)) {
            Log.e("Error", "The path of Log file is Null.");
        } else {
            file = new File(filePath);
            boolean isFileExist = file.exists();
            boolean isWritten = file.canWrite();
            if (!isFileExist) {
                try {
                    // createNewFile returns false when the file appeared after the exists check,
                    // which is why that branch reports it as existing.
                    if (file.createNewFile()) {
                        Log.i("Success", "The Log file was successfully created! -" + file.getAbsolutePath());
                    } else {
                        Log.i("Success", "The Log file exist! -" + file.getAbsolutePath());
                    }
                    if (!file.canWrite()) {
                        Log.e("Error", "The Log file can not be written.");
                    }
                } catch (IOException e) {
                    Log.e("Error", "Failed to create The Log file.");
                    e.printStackTrace();
                }
            } else if (!isWritten) {
                Log.e("Error", "The Log file can not be written.");
            }
        }
        return file;
    }
}
