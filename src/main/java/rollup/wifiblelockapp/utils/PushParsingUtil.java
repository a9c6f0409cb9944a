/*
 * Routes a tapped push payload to a screen. After parsing the JSON and unwrapping "extra" when
 * needed, a share confirmation opens the share request list. Otherwise the device is found by sn,
 * or by a devId mapped to an sn through RunStatus.userInfo.tuyaHjjdDevBeans. Its type or feature
 * bits then pick a gateway, T31, WBRU or plain detail page. findDevice supplies the positions
 * handed to those pages, so they index the same RunStatus.userInfo.devices list.
 */
package rollup.wifiblelockapp.utils;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import rollup.wifiblelockapp.activity.ShareReqlistActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.gateway.GateWayDetailActivity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import rollup.wifiblelockapp.activity.tuyawbru.TuyaWbruDeviceDetailActivity;
import rollup.wifiblelockapp.bean.TuyaHjjdDevBean;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;

/**
 * 解析点击推送带来的消息，打开消息所属设备的页面。
 * 消息为 JSON（字段可在顶层或 "extra" 对象里）：
 * "sn" 设备地址，或 "devId" 涂鸦设备 id；门铃呼叫另带 "msgId"、"type"、"ts"（毫秒）；
 * 共享请求为 "event":"share_confirm"（与 MQTT 共享消息相同），打开共享请求列表。
 * 格式不对或找不到设备时不做任何事。
 */
public class PushParsingUtil {
    private static final String TAG = "PushParsingUtil";

    /**
     * @param source            消息来源：0 友盟，1 腾讯，2 厂商通道，-1 未知
     * @param isPushRestartApp  由推送重新启动了 App
     * @param directFromLoading 从启动页直接调用（调用者随后关闭启动页）
     */
    public static void parsing(Activity act, String payload, int source, boolean isPushRestartApp, boolean directFromLoading) {
        MyLog.i(TAG, "parsing source=" + source + " restart=" + isPushRestartApp + " fromLoading=" + directFromLoading
                + " payload=" + payload);
        // Without a loaded user and device list, the payload is dropped after the log line above.
        if (act == null || payload == null || RunStatus.userInfo == null || RunStatus.userInfo.devices == null) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(payload);
        } catch (JSONException e) {
            MyLog.w(TAG, "payload is not JSON: " + e.getMessage());
            return;
        }
        // Unwraps "extra" only when the top level has none of sn, devId or event. e.g.
        // {"extra":{"sn":"AABB"}} reads sn from the inner object, but {"sn":"x","extra":{}} keeps
        // the top level.
        if (!json.has("sn") && !json.has("devId") && !json.has("event") && json.optJSONObject("extra") != null) {
            json = json.optJSONObject("extra");
        }
        if ("share_confirm".equals(json.optString("event"))) {
            RunStatus.userInfo.hasNewShare = true;
            act.startActivity(new Intent(act, ShareReqlistActivity.class));
            return;
        }
        // With a null fallback, a missing key leaves these null, which the devId lookup and
        // findDevice rely on.
        String devId = json.optString("devId", null);
        String sn = json.optString("sn", null);
        // A devId is used only when no sn came, and the first bean with a matching tuyaDevId
        // supplies the sn. If none matches, sn stays null and the device is logged as not found.
        if (sn == null && devId != null && RunStatus.userInfo.tuyaHjjdDevBeans != null) {
            for (TuyaHjjdDevBean bean : RunStatus.userInfo.tuyaHjjdDevBeans) {
                if (devId.equals(bean.tuyaDevId)) {
                    sn = bean.sn;
                    break;
                }
            }
        }
        ArrayList<UserDevice> devices = RunStatus.userInfo.devices;
        int lockPos = findDevice(devices, sn);
        if (lockPos < 0) {
            MyLog.w(TAG, "device not found: sn=" + sn + " devId=" + devId);
            return;
        }
        UserDevice device = devices.get(lockPos);
        // Gateways are routed by type, before any feature bit is checked.
        if (device.getType() == ConstantValue.TYPE_GW) {
            GateWayDetailActivity.startThisActivity(act, lockPos);
            return;
        }
        // -1 when the device has no bound gateway or that gateway isn't in the list; the pages
        // receive it as it is.
        int gwPos = findDevice(devices, device.getBoundGwSn());
        // T31 is tested before WBRU, so a device with both bits opens the T31 page. Only that page
        // gets the call fields, with ts 0 when absent.
        if ((device.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
            TuyaT31DeviceDetailActivity.startThisActivity(act, lockPos, gwPos, json.optString("msgId", null),
                    json.optString("type", null), json.optLong("ts", 0L), isPushRestartApp);
        } else if ((device.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            TuyaWbruDeviceDetailActivity.startThisActivity(act, lockPos, gwPos, true);
        } else {
            DeviceDetailActivity.startThisActivity(act, lockPos, gwPos);
        }
    }

    /** 按地址找设备位置，地址带不带冒号都可以 */
    private static int findDevice(ArrayList<UserDevice> devices, String addr) {
        if (addr == null || addr.length() == 0) {
            return -1;
        }
        // Colons are stripped from both sides and case is ignored, so "aa:bb:cc" matches a stored
        // "AABBCC". The first match wins.
        String plain = addr.replace(":", "");
        for (int i = 0; i < devices.size(); i++) {
            String devAddr = devices.get(i).getAddr();
            if (devAddr != null && devAddr.replace(":", "").equalsIgnoreCase(plain)) {
                return i;
            }
        }
        return -1;
    }
}
