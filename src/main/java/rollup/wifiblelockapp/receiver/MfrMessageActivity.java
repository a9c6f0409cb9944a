/*
 * Handles a click on a vendor-channel notification: BaseNotifyClickActivity delivers the message
 * to onMessage, which relaunches LoadingActivity with the message body.
 */
package rollup.wifiblelockapp.receiver;

import android.content.Intent;

import com.taobao.agoo.BaseNotifyClickActivity;

import rollup.wifiblelockapp.activity.LoadingActivity;
import rollup.wifiblelockapp.utils.MyLog;

/**
 * 厂商通道（魅族）通知点击后打开的页面：由 MeizuMsgParseImpl 取出的消息以 "custom" 交给启动页，
 * 和其它厂商通道一样由启动页解析（已登录在前台时直接打开，否则登录后打开）。
 */
public class MfrMessageActivity extends BaseNotifyClickActivity {
    private static final String TAG = "MfrMessageActivity";

    @Override
    public void onMessage(Intent intent) {
        // The body is forwarded unchanged under the key custom. If the intent carries no body,
        // LoadingActivity receives a null extra, and the source value is only logged.
        String body = intent.getStringExtra("body");
        MyLog.i(TAG, "onMessage source = " + intent.getStringExtra("source") + " body = " + body);
        Intent start = new Intent(this, LoadingActivity.class);
        start.putExtra("custom", body);
        startActivity(start);
    }
}
