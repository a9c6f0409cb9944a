/*
 * Sends every request through openConnection, which builds the connection, sets timeouts and
 * attaches the session cookie last captured by keepCookie. sendPostResquest form-encodes the
 * parameters and returns the body, or "" on failure. postForMessage turns that reply into a
 * Handler Message. The device refreshes parse their replies into RunStatus.userInfo, and the
 * device list itself is swapped on the main thread. Every public method here blocks on network
 * I/O.
 */
package rollup.wifiblelockapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import rollup.wifiblelockapp.bean.TuyaHjjdDevBean;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapphjjd.R;

/**
 * 与服务器的 HTTPS 通信：表单 POST 到 BASE_URL + path，只信任 assets/ca.crt，
 * 登录后服务器下发的会话 cookie 随后续请求带上。
 */
public class HttpsUtils {
    private static final String TAG = HttpsUtils.class.getSimpleName();

    /**
     * Each path is appended directly, so a path must start with "/".
     */
    public static final String BASE_URL = "https://server.example:8443";
    /**
     * The 15 s limit applies separately to connecting and to each read.
     */
    private static final int TIME_OUT = 15 * 1000;

    /**
     * Built once by getSocketFactory and reused by every later connection.
     */
    private static SSLSocketFactory sslSocketFactory = null;
    /**
     * Written by keepCookie and read by openConnection from any thread. Volatile makes a new
     * cookie visible to the next request, even on another thread.
     */
    private static volatile String sessionCookie = null;

    /**
     * 返回服务器回复的内容；任何失败（无网络、证书、超时、非 200）都返回 ""。
     * params 和其中的值都可以为 null，值为 null 时按 "" 发送。
     */
    public static String sendPostResquest(Context ctx, String path, Map<String, String> params, String encode) {
        HttpsURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Null keys are skipped and null values are sent empty, e.g. {"a":"1 2","b":null}
            // gives "a=1+2&b=". HashMap iteration order isn't fixed, so the order of parameters
            // can vary.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getKey() == null) {
                        continue;
                    }
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(entry.getKey(), encode)).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), encode));
                }
            }
            // The same encoding is used for URL-encoding, the body bytes, the Content-Type charset
            // and decoding the reply. An unsupported name throws, and the method returns "".
            byte[] data = body.toString().getBytes(encode);
            conn = openConnection(ctx, path);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encode);
            // Must be set before getOutputStream. It sends a Content-Length header and streams the
            // body instead of buffering it.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MyLog.w(TAG, path + " http code " + conn.getResponseCode());
                return "";
            }
            // The cookie is taken only from 200 replies.
            keepCookie(conn);
            return readBody(conn, encode);
        } catch (Exception e) {
            MyLog.e(TAG, "sendPostResquest " + path + " failed: " + e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 同步 POST，把回复的结果放进一个 Message：status 为 "success" 时 what 为 sucWhat；
     * 否则 what 为 failWhat，arg1 为回复的 code（没有回复为 -1，回复不可读或没有 code 为 -2）。
     */
    public static Message postForMessage(Context ctx, String path, Map<String, String> params, int sucWhat, int failWhat) {
        Message message = new Message();
        message.what = failWhat;
        // -1 remains when the reply is "", which covers no connection, timeout and non-200 codes.
        message.arg1 = -1;
        String result = sendPostResquest(ctx, path, params, "UTF-8");
        if (result != null && result.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if ("success".equals(jsonObject.optString("status"))) {
                    message.what = sucWhat;
                } else {
                    // getString also coerces a numeric code, so {"status":"fail","code":1003}
                    // gives arg1 1003. "code":"x" throws NumberFormatException, and the catch sets
                    // -2.
                    message.arg1 = jsonObject.has("code") ? Integer.valueOf(jsonObject.getString("code")) : -2;
                }
            } catch (JSONException | NumberFormatException e) {
                message.arg1 = -2;
            }
        }
        MyLog.i(TAG, path + ": " + result);
        return message;
    }

    /**
     * 打开到 BASE_URL + path 的连接，带上证书校验、超时和会话 cookie。
     */
    static HttpsURLConnection openConnection(Context ctx, String path) throws Exception {
        // The cast holds because BASE_URL is an https URL.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(BASE_URL + path).openConnection();
        conn.setSSLSocketFactory(getSocketFactory(ctx));
        conn.setConnectTimeout(TIME_OUT);
        conn.setReadTimeout(TIME_OUT);
        conn.setUseCaches(false);
        // Reads the volatile field once, so the null check and the header use the same value.
        String cookie = sessionCookie;
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        return conn;
    }

    /**
     * 读出回复的全部内容。
     */
    static String readBody(HttpsURLConnection conn, String encode) throws IOException {
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // Collects all bytes before decoding, so a multi-byte character split across two reads
        // still decodes correctly.
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        is.close();
        return bos.toString(encode);
    }

    static synchronized SSLSocketFactory getSocketFactory(Context ctx) throws Exception {
        // Lazy and synchronized, so the factory is built once. If loading throws, the field stays
        // null and the next call tries again.
        if (sslSocketFactory == null) {
            InputStream is = ctx.getAssets().open("ca.crt");
            try {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                int i = 0;
                // Each certificate in the file gets its own alias (ca0, ca1, ...), so a whole
                // bundle is trusted. The keystore holds nothing else, so the system CAs are not
                // used.
                for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(is)) {
                    ks.setCertificateEntry("ca" + (i++), cert);
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                SSLContext context = SSLContext.getInstance("TLS");
                // Passing no key managers means the client presents no certificate of its own.
                context.init(null, tmf.getTrustManagers(), null);
                sslSocketFactory = context.getSocketFactory();
            } finally {
                is.close();
            }
        }
        return sslSocketFactory;
    }

    private static void keepCookie(HttpURLConnection conn) {
        String setCookie = conn.getHeaderField("Set-Cookie");
        if (setCookie != null && setCookie.length() > 0) {
            // Keeps only the name=value part before the first ';', e.g. "SID=abc; Path=/;
            // HttpOnly" becomes "SID=abc". getHeaderField returns only the last Set-Cookie value.
            // A reply without the header keeps the current cookie.
            sessionCookie = setCookie.split(";")[0];
        }
    }

    /**
     * 用服务器的设备数组替换 RunStatus.userInfo.devices；同一 sn 的在线和拍照状态保留。
     */
    public static void parseUserdevicelist(Context ctx, JSONArray devices) {
        if (devices == null) {
            return;
        }
        HashMap<String, UserDevice> old = new HashMap<>();
        // Indexes a copy of the current list by address; devices without an address are left out.
        for (UserDevice device : new ArrayList<>(RunStatus.userInfo.devices)) {
            if (device.getAddr() != null) {
                old.put(device.getAddr(), device);
            }
        }
        ArrayList<UserDevice> list = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject obj = devices.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (obj == null) {
                continue;
            }
            UserDevice device = new UserDevice();
            // sn can be null here, and such a device matches no old entry.
            device.setAddr(getString(obj, "sn", null));
            device.setName(getString(obj, "name", ""));
            device.setType(obj.optInt("type"));
            device.setToken(getString(obj, "token", ""));
            device.setMasterUserId(obj.optInt("master_user_id"));
            device.setDeviceVersion(getString(obj, "version", ""));
            device.setDeviceModel(getString(obj, "model", ""));
            device.setFeature(obj.optInt("feature"));
            device.setBoundGwSn(getString(obj, "bound_gw_sn", ""));
            device.setShareOwner(getString(obj, "share_owner", ""));
            // A gateway with an empty name gets the my_gw string plus "-" plus its sn. This is
            // skipped when ctx is null.
            if (device.getType() == ConstantValue.TYPE_GW && device.getName().length() == 0 && ctx != null) {
                device.setName(ctx.getString(R.string.my_gw) + "-" + device.getAddr());
            }
            UserDevice before = old.get(device.getAddr());
            if (before != null) {
                // Online and picture state are copied from the previous object with the same
                // address, since none of the JSON fields read above set them.
                device.setIsOnline(before.getIsOnline());
                device.setPicState(before.getPicState());
            }
            list.add(device);
        }
        setDevices(list);
    }

    /**
     * 设备列表是首页列表适配器的数据：在主线程替换并立即通知，列表不会在两者之间重新布局。
     * 从工作线程调用时等主线程换完再返回，调用者随后读到的就是新列表。
     */
    private static void setDevices(final ArrayList<UserDevice> list) {
        Runnable swap = new Runnable() {
            @Override
            public void run() {
                RunStatus.userInfo.devices = list;
                RunStatus.notifyDataChange();
            }
        };
        // On the main thread the swap runs at once. Posting and then waiting here would block on a
        // task queued behind the wait itself.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            swap.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(swap, null);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // Waits up to 10 s. On timeout or interruption the list is assigned from this thread
            // without a notify, and the posted swap can still run later and assign it again.
            task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            MyLog.e(TAG, "setDevices: " + e);
            RunStatus.userInfo.devices = list;
        }
    }

    /**
     * 同步刷新设备列表（连同涂鸦附加信息），失败时保留原列表。
     */
    public static void updateRunStatusUserInfoDevices(Context ctx) {
        // Null params send an empty form body.
        String str = sendPostResquest(ctx, "/iot/devicelist", null, "UTF-8");
        MyLog.i(TAG, "devicelist=" + str);
        // "" stands for every failure, so the current device list is kept.
        if (str == null || str.length() == 0) {
            return;
        }
        try {
            JSONObject json = new JSONObject(str);
            // On any other status, or without "devicelist", neither the device list nor the extra
            // info changes.
            if ("success".equals(json.optString("status")) && json.has("devicelist")) {
                parseUserdevicelist(ctx, json.getJSONArray("devicelist"));
                // 配网、清除或解绑后紧跟本方法，设备页依赖刷新后的涂鸦附加信息
                updateExtraInfo(ctx);
            }
        } catch (JSONException e) {
            MyLog.e(TAG, "updateRunStatusUserInfoDevices: " + e);
        }
    }

    /**
     * 重新读取涂鸦附加信息，重建 RunStatus.userInfo.tuyaHjjdDevBeans。
     */
    public static void updateExtraInfo(Context ctx) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "tuya");
        String str = sendPostResquest(ctx, "/iot/extra_info_get", params, "UTF-8");
        MyLog.i(TAG, "extra_info_get=" + str);
        if (str == null || str.length() == 0) {
            return;
        }
        try {
            JSONObject json = new JSONObject(str);
            if (!"success".equals(json.optString("status"))) {
                return;
            }
            // getJSONArray, getJSONObject, getString and getInt throw on a missing or wrong-typed
            // field. One bad entry aborts the whole update, and the earlier beans stay.
            JSONArray array = json.getJSONArray("devicelist");
            ArrayList<TuyaHjjdDevBean> beans = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                TuyaHjjdDevBean bean = new TuyaHjjdDevBean();
                bean.sn = obj.getString("sn");
                bean.tuyaDevId = getString(obj, "tuya_device", null);
                // tuyaHomeId stays unset when the key is absent or null.
                if (obj.has("tuya_home_id") && !obj.isNull("tuya_home_id")) {
                    bean.tuyaHomeId = obj.getLong("tuya_home_id");
                }
                bean.angle = obj.getInt("tuya_rotation_angle");
                beans.add(bean);
            }
            // The account fields are overwritten only when present, and only after every entry has
            // parsed.
            if (json.has("tuya_user")) {
                RunStatus.userInfo.tuyaAcc = json.getString("tuya_user");
            }
            if (json.has("tuya_pwd")) {
                RunStatus.userInfo.tuyaPsd = json.getString("tuya_pwd");
            }
            // Assigned in one step after the loop, so readers never see a partly built list.
            RunStatus.userInfo.tuyaHjjdDevBeans = beans;
        } catch (JSONException e) {
            MyLog.e(TAG, "updateExtraInfo: " + e);
        }
    }

    /**
     * 缺少或为 JSON null 时返回 def。
     */
    private static String getString(JSONObject obj, String key, String def) {
        // The isNull check makes an explicit null, e.g. {"sn":null}, also return def.
        if (!obj.has(key) || obj.isNull(key)) {
            return def;
        }
        return obj.optString(key, def);
    }
}
