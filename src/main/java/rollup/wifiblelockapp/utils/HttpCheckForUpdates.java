/*
 * Asks the server for the latest app version with a GET to VERSION_PATH, over the connection that
 * HttpsUtils sets up. It returns the reply text, or null on a non-200 code or on any exception.
 * The call blocks on network I/O.
 */
package rollup.wifiblelockapp.utils;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import rollup.wifiblelockapp.application.MainApplication;

/**
 * 向服务器查询最新版本（GET），在工作线程调用。
 */
public class HttpCheckForUpdates {
    private static final String TAG = HttpCheckForUpdates.class.getSimpleName();

    /**
     * Appended to HttpsUtils.BASE_URL, and the query string is sent as it is.
     */
    private static final String VERSION_PATH = "/iot/version?company_id=3&platform_id=1";

    /**
     * 返回服务器回复的内容，失败时返回 null。
     */
    public static String httpSendGetResquest() {
        HttpsURLConnection conn = null;
        try {
            conn = HttpsUtils.openConnection(MainApplication.getInstance(), VERSION_PATH);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MyLog.w(TAG, "version http code " + conn.getResponseCode());
                return null;
            }
            return HttpsUtils.readBody(conn, "UTF-8");
        } catch (Exception e) {
            MyLog.e(TAG, "httpSendGetResquest failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
