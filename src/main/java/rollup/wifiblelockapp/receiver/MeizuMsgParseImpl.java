/*
 * Hands the notification-click activity the message text from the intent's "meizu_payload" string
 * extra, and reports "meizu" as the message source.
 */
package rollup.wifiblelockapp.receiver;

import android.content.Intent;

import com.taobao.accs.utl.ALog;
import com.taobao.agoo.BaseNotifyClickActivity;

public class MeizuMsgParseImpl implements BaseNotifyClickActivity.INotifyListener {

    @Override
    public String parseMsgFromIntent(Intent intent) {
        if(intent == null) {
            ALog.e("MeizuPush", "parseMsgFromIntent null");
            return null;
        }
        String msg = null;
        // A failure while reading the extra is logged and yields null, the same result as a null
        // intent or a missing extra.
        try {
            msg = intent.getStringExtra("meizu_payload");
            ALog.i("MeizuPush", "parseMsgFromIntent", "msg", msg);
        } catch (Throwable t) {
            ALog.e("MeizuPush", "parseMsgFromIntent", t);
        }
        return msg;
    }

    @Override
    public String getMsgSource() {
        return "meizu";
    }
}
