/*
 * Builds a pooled Handler Message with Message.obtain, setting only what and arg1.
 */
package rollup.wifiblelockapp.utils;

import android.os.Message;

/**
 * Handler 消息构造
 */
public class MessageUtil {

    /** arg1：0 成功，1 失败 */
    public static Message getMessage(int what, int arg1) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        return msg;
    }
}
