// Stand-in for the Taobao ACCS log helper: message plus key/value pairs to android.util.Log.
package com.taobao.accs.utl;

import android.util.Log;

public class ALog {
    public static void i(String tag, String msg, Object... kv) {
        Log.i(tag, format(msg, kv));
    }

    public static void e(String tag, String msg, Object... kv) {
        Log.e(tag, format(msg, kv));
    }

    public static void e(String tag, String msg, Throwable t, Object... kv) {
        Log.e(tag, format(msg, kv), t);
    }

    private static String format(String msg, Object... kv) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        for (int i = 0; kv != null && i + 1 < kv.length; i += 2) {
            sb.append(' ').append(kv[i]).append('=').append(kv[i + 1]);
        }
        return sb.toString();
    }
}
