// Stands in for the Tuya SDK's log-interception hook.
package com.tuya.smart.android.common.utils.log;

public interface ILogInterception {
    void log(int level, String tag, String msg);
}
