/*
 * Builds the MQTT topic strings and JSON message bodies the app sends and listens for. Device
 * topics prefix a lock token. A reply topic is derived from its request topic by swapping the
 * /request/ segment for /respons/, and the reverse. User topics read the logged-in user's id from
 * RunStatus at the moment they are called. Every body goes through content(), which packs
 * alternating keys and values into one JSON object.
 */
package rollup.wifiblelockapp.mqtt;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.MyLog;

/**
 * MQTT 主题和消息内容。
 * 设备主题: rollup/<token>/<subPath>，请求 /request/...，回复 /respons/...，设备上报 /device/urc；
 * 用户主题: server/<userId>/urc（服务器通知），app/<userId>/login（登录互踢），
 * app/<account>/unbind 和 app/<account>/update（手机之间的解绑、数据更新通知）。
 */
public class MqttUtils {
    private static final String TAG = MqttUtils.class.getSimpleName();

    private static final String REQUEST = "/request/";
    private static final String RESPONS = "/respons/";

    public static String getTopic(String token, String subPath) {
        // This is plain concatenation with no separator, so subPath carries its own leading slash:
        // token T and /request/x give rollup/T/request/x.
        return "rollup/" + token + subPath;
    }

    public static String getSubPathFromPub(String subPath) {
        // Replaces every /request/ segment, so /request/open becomes /respons/open; a path without
        // one comes back unchanged.
        return subPath.replace(REQUEST, RESPONS);
    }

    public static String getSubTopicFromPub(String pubTopic) {
        return pubTopic.replace(REQUEST, RESPONS);
    }

    public static String getPubTopicFromSub(String subTopic) {
        return subTopic.replace(RESPONS, REQUEST);
    }

    public static String getShareMsgTopic() {
        // Read at call time, so RunStatus.userInfo must already hold the logged-in user.
        return "server/" + RunStatus.userInfo.id + "/urc";
    }

    public static String getAppLogoutNotifyTopic() {
        return "app/" + RunStatus.userInfo.id + "/login";
    }

    public static String getAppUnbindNotifyTopic(String user) {
        return "app/" + user + "/unbind";
    }

    public static String getAppUpdateData(String user) {
        return "app/" + user + "/update";
    }

    public static String getContentHeartBeat(String sn) {
        return content("mode", "heartbeat", "sn", sn);
    }

    public static String getContentQueryWifiInfo(String sn) {
        return content("mode", "query", "sn", sn);
    }

    public static String getgatReleaseConnOrDisconnBle(String sn, String mode, int err) {
        // err is put in as a JSON number, not a string.
        return content("mode", mode, "sn", sn, "err", err);
    }

    public static String getgatReleaseDoorbell(String sn) {
        return content("mode", "doorbell", "sn", sn);
    }

    public static String getContentUnlock(String sn, String account) {
        return content("cmd", "open", "sn", sn, "user", account);
    }

    public static String getContentLock(String sn, String account) {
        return content("cmd", "close", "sn", sn, "user", account);
    }

    public static String getContentCancelLock(String sn, String account) {
        return content("cmd", "cancel", "sn", sn, "user", account);
    }

    public static String getContentTakePic(String sn) {
        return content("cmd", "photo", "sn", sn);
    }

    public static String getContentTakeVideo(String sn) {
        return content("cmd", "video", "sn", sn);
    }

    public static String getContentTakeRemoteVideo(String sn) {
        return content("cmd", "remote_video", "sn", sn);
    }

    public static String getContentUnbind(String sn) {
        return content("action", "unbind", "sn", sn);
    }

    public static String getContentAppUpdateData(String sn) {
        return content("action", "data_change", "sn", sn);
    }

    /**
     * 键值对依次排列，例如 ("mode","query","sn","AA:BB") 得到 {"mode":"query","sn":"AA:BB"}。
     */
    private static String content(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            // Stepping by two while i + 1 < length drops an unpaired trailing key.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            MyLog.e(TAG, "content: " + e);
        }
        return json.toString();
    }
}
