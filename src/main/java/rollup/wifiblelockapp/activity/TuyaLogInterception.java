/*
 * Forwards Tuya SDK log lines to MyLog under a "---tuya---" tag prefix, choosing the MyLog method
 * by numeric level.
 */
package rollup.wifiblelockapp.activity;

import com.tuya.smart.android.common.utils.log.ILogInterception;

import rollup.wifiblelockapp.utils.MyLog;

class TuyaLogInterception implements ILogInterception {

    final LoginActivity loginActivity;

    TuyaLogInterception(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    /**
     * Levels up to 3 go to debug, 4 to info, 5 to warn and 6 to error; anything above 6 is not
     * logged.
     */
    @Override
    public void log(int level, String tag, String msg) {
        // 按日志级别转发到 MyLog
        if (level <= 3) {
            MyLog.d("---tuya---" + tag, msg);
        } else if (level == 4) {
            MyLog.i("---tuya---" + tag, msg);
        } else if (level == 5) {
            MyLog.w("---tuya---" + tag, msg);
        } else if (level == 6) {
            MyLog.e("---tuya---" + tag, msg);
        }
    }
}
