/*
 * Maps log calls onto MyLog by numeric level, prefixing each tag with ---tuya---.
 */
package rollup.wifiblelockapp.application;

import com.tuya.smart.android.common.utils.log.ILogInterception;

import rollup.wifiblelockapp.utils.MyLog;

class TuyaLogInterceptor implements ILogInterception{
    final MainApplication application;

    TuyaLogInterceptor(MainApplication application) {
        this.application = application;
    }

    @Override
    public void log(int logLevel, String tag, String msg) {
        // Levels up to 3 go to debug, 4 to info, 5 to warn, 6 to error; above 6 nothing is logged.
        // Level 2 with tag X logs as debug under ---tuya---X.
        if (logLevel <= 3){
            MyLog.d("---tuya---" + tag, msg);
        }else if (logLevel == 4){
            MyLog.i("---tuya---" + tag, msg);
        }else if (logLevel == 5){
            MyLog.w("---tuya---" + tag, msg);
        }else if (logLevel == 6){
            MyLog.e("---tuya---" + tag, msg);
        }
    }
}
