// Stand-in for the Umeng common SDK utilities: main-process check (the ACCS one, which Umeng push carries).
package com.umeng.commonsdk.utils;

import android.content.Context;

import com.taobao.accs.utl.UtilityImpl;

public class UMUtils {
    /** True when the calling process is the app's main process (or the process cannot be told apart). */
    public static boolean isMainProgress(Context context) {
        return UtilityImpl.isMainProcess(context);
    }
}
