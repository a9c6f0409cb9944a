// Stand-in for the Taobao ACCS utilities: main-process check.
package com.taobao.accs.utl;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class UtilityImpl {
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        for (int i = 0; infos != null && i < infos.size(); i++) {
            if (infos.get(i).pid == pid) {
                return context.getPackageName().equals(infos.get(i).processName);
            }
        }
        return true;
    }
}
