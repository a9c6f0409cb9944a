// Stand-in for the Umeng common SDK utilities: main-process check.
package com.umeng.commonsdk.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class UMUtils {
    /** True when the calling process is the app's main process (or the process cannot be told apart). */
    public static boolean isMainProgress(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();
        if (infos == null) {
            return true;
        }
        String main = context.getApplicationInfo().processName;
        if (main == null) {
            main = context.getPackageName();
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == pid) {
                return main.equals(info.processName);
            }
        }
        return true;
    }
}
