/*
 * Wraps android.util.Log. Verbose, debug and info lines go out only while DEBUG is true, while
 * warnings and errors always go out. Warnings and errors are also cached one line each, with a
 * timestamp and level, through SpUtils.setLog into a ring of LOG_CACHE_SIZE slots. logIndex is the
 * shared write position: cache claims a slot under the class lock, then stores the line outside
 * it.
 */
package rollup.wifiblelockapp.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rollup.wifiblelockapp.application.MainApplication;

/**
 * 日志工具：输出到 android.util.Log；警告和错误另存入 SpUtils 的日志缓存（循环 LOG_CACHE_SIZE 条），
 * 崩溃时由 MainApplication 读出并上传。
 */
public final class MyLog {
    private static final boolean DEBUG = true;
    private static final int LOG_CACHE_SIZE = 50;
    private static boolean writeFile = true;
    /**
     * Next slot to write, always in 0..49. After slot 49 it wraps to 0, so the 51st cached line
     * overwrites the first.
     */
    private static int logIndex = 0;

    private MyLog() {
    }

    public static boolean isDebugEnable() {
        return DEBUG;
    }

    /** 是否把警告/错误写入日志缓存 */
    public static boolean isWriteFile() {
        return writeFile;
    }

    public static int getLogCacheSize() {
        return LOG_CACHE_SIZE;
    }

    public static void v(String tag, String msg) {
        // String.valueOf passes "null" to Log instead of a null tag or message.
        if (DEBUG) Log.v(String.valueOf(tag), String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (DEBUG) Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (DEBUG) Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(String.valueOf(tag), String.valueOf(msg));
        cache("W", tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(String.valueOf(tag), String.valueOf(msg), tr);
        cache("W", tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
        cache("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(String.valueOf(tag), String.valueOf(msg), tr);
        cache("E", tag, msg, tr);
    }

    private static void cache(String level, String tag, String msg, Throwable tr) {
        // Without the application instance nothing is cached, so such lines reach only Logcat.
        if (!writeFile || MainApplication.getInstance() == null) {
            return;
        }
        try {
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
            String line = time + " " + level + "/" + tag + ": " + msg + (tr == null ? "" : " " + tr);
            int index;
            // Reading and advancing the index under one lock gives concurrent callers distinct
            // slots; e.g. slot 49 is returned and logIndex becomes 0.
            synchronized (MyLog.class) {
                index = logIndex;
                logIndex = (logIndex + 1) % LOG_CACHE_SIZE;
            }
            SpUtils.setLog(index, line);
        } catch (Throwable t) {
            Log.w("MyLog", "cache log failed", t);
        }
    }
}
