/*
 * Checks a server for a newer app version on a background thread and reports the outcome.
 * checkForUpdates fetches JSON through HttpCheckForUpdates, copies its fields into the VersionInfo
 * supplied by the Builder, and publishes that object as RunStatus.versionInfo. It can also delete
 * stale downloaded APKs, then calls isUpdate to classify the result. An available update goes
 * straight to the UpdateAppListener on the worker thread; "no update" and failure are posted to
 * MyHandler, which clears the isVersion flag. setRemoveMessages drops pending messages and stops
 * any further posting.
 */
package rollup.wifiblelockapp.utils.updatedVersion;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.bean.VersionInfo;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.HttpCheckForUpdates;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;

public class CheckUpdate {

    private static final String TAG = "CheckUpdate";

    /**
     * Message codes for MyHandler; these are a separate set from isUpdate's return codes 1, 2 and
     * 3.
     */
    private static final int MSG_NO_UPDATE = 1;
    private static final int MSG_CONNECT_FAIL = 3;
    private static final int MSG_DIALOG_UPDATE = 4;

    private Context context;
    private UpdateAppListener updateApp = null;
    private MyHandler myHandler;
    /**
     * The worker thread fills this in from the server reply without ever creating one, so it must
     * be supplied through Builder.versions before checkForUpdates runs.
     */
    private VersionInfo versions;

    public CheckUpdate() {
    }

    public CheckUpdate(Builder builder) {
        this.versions = builder.versions;
        this.context = builder.context;
        this.updateApp = builder.updateApp;
        // A no-argument Handler binds to the Looper of the thread building this object, so that
        // thread needs one. If it is built on the main thread, the no-update and failure messages
        // are handled on the UI thread.
        myHandler = new CheckUpdate.MyHandler(this);
    }

    /**
     * @Description: 获取服务器的版本信息
     */
    public void checkForUpdates() {
        new Thread() {
            public void run() {
                String result;
                result = HttpCheckForUpdates.httpSendGetResquest();
                MyLog.e(TAG, "服务器的版本信息" + result);
                // A null or empty reply ends the thread with no listener call and no handler
                // message.
                if (result != null && result.length() > 0) {
                    try {
                        JSONObject jsb = new JSONObject(result);
                        if (jsb.has("status")) {
                            // Only a "success" status copies fields and publishes
                            // RunStatus.versionInfo. Any other status skips the copy but still
                            // runs the cleanup and the update decision below on whatever versions
                            // already holds.
                            if ("success".equals(jsb.getString("status"))) {
                                if (jsb.has("android_url")) {
                                    String url = jsb.getString("android_url");
                                    versions.setUrl(url);
                                }
                                if (jsb.has("version")) {
                                    // Removes every V or v, so "V2.1.0" becomes "2.1.0" and
                                    // compares numerically in isUpdate.
                                    String version = jsb.getString("version").replace("V", "v").replace("v", "");
                                    versions.setVersion(version);
                                }
                                if (jsb.has("vconfig")) {
                                    ArrayList<String> vconfigArray = new ArrayList<>();
                                    String vconfig = jsb.getString("vconfig");
                                    MyLog.i(TAG, "vconfig = " + vconfig);
                                    // A value that reads as the text "null" counts as no
                                    // forced-update list, and any vconfig set earlier stays in
                                    // place.
                                    if (vconfig != null && !vconfig.equals("null")) {
                                        //将服务器需要强制更新的版本号解析出来
                                        String[] vconfigArr = vconfig.split(";");
                                        // Example: "V1.0;v1.1" yields ["1.0", "1.1"]. Entries are
                                        // not trimmed, so " 1.2" keeps its space and cannot equal
                                        // the installed version in isUpdate.
                                        for (int i = 0; i < vconfigArr.length; i++) {
                                            vconfig = vconfigArr[i].replace("V", "v")
                                                    .replace("v", "");
                                            MyLog.i(TAG, "vconfig = " + vconfig);
                                            vconfigArray.add(vconfig);
                                        }
                                        versions.setVconfig(vconfigArray);
                                    }
                                }

                                if (jsb.has("company_id")) {
                                    versions.setCompanyId(jsb.getString("company_id"));
                                }
                                if (jsb.has("content")) {
                                    versions.setContent(jsb.getString("content"));
                                }

                                RunStatus.versionInfo = versions;
                            }
                            MyLog.e(TAG, "是否需要删除安装包：" + SpUtils.getDeletingInstallationPackage(context));
                            // The saved preference decides whether APKs in the download directory
                            // are pruned. Pruning finishes before the update decision is
                            // dispatched.
                            if (SpUtils.getDeletingInstallationPackage(context)) {
                                //判断安装包是否存在，存在就需要删除
                                isCheckInstallationPackageExists(Utils.getStorageDir() + ConstantValue.DOWN_LOAD_DIR, versions.getVersion(), getVersion());
                            }
                            // 1 means optional update, 2 up to date and 3 forced update. 0 means
                            // the server gave no version and is reported as a connect failure.
                            switch (isUpdate()) {
                                case 1:
                                    RunStatus.versionInfo.setIsVersion(true);
                                    // The listener is called directly on this worker thread, not
                                    // through MyHandler, so any UI work inside it must post to the
                                    // main thread itself. The boolean is true only for a forced
                                    // update.
                                    updateApp.onUpdateApp(versions.getUrl(), false);
                                    break;
                                case 2:
                                    mySendEmptyMessage(MSG_NO_UPDATE);
                                    break;
                                case 3:
                                    RunStatus.versionInfo.setIsVersion(true);
                                    updateApp.onUpdateApp(versions.getUrl(), true);
                                    break;
                                default:
                                    mySendEmptyMessage(MSG_CONNECT_FAIL);
                                    break;
                            }
                        } else {
                            MyLog.e(TAG, "https请求为返回status字段");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        // Any exception, including one thrown inside the listener, is only
                        // printed, and no failure message is posted.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Compares the server version with the installed one. Returns 2 when installed >= server; 3
     * when installed is older and appears verbatim in vconfig; 1 when older otherwise; 0 when the
     * server version is null or empty. Example: installed "1.2.0", server "1.3.0" and vconfig
     * ["1.2.0"] give 3, while vconfig ["1.1.0"] gives 1.
     */
    private int isUpdate() {
        int result = 0;
        String version = getVersion();//当前手机的版本号
        String serverVersion = this.versions.getVersion();//服务器上最新的版本号
        ArrayList<String> vconfig = this.versions.getVconfig();
        if (serverVersion != null && !serverVersion.contentEquals("")) {
            result = compareVersion(version, serverVersion);//按数字逐段比较两个版本号
            MyLog.i(TAG, "当前手机版本号是：" + version);
            MyLog.i(TAG, "服务器上的版本号是：" + serverVersion);
            if (vconfig != null) {
                MyLog.i(TAG, "服务器上需要强制更新版本号数量：" + vconfig.size());
            }
            MyLog.i(TAG, "result:" + result);
            if (result >= 0) {
                return 2;//当前版本号不小于服务器的版本号
            } else {
                if (vconfig != null) {
                    for (int i = 0; i < vconfig.size(); i++) {
                        MyLog.i(TAG, "vconfigArray:" + vconfig.get(i));
                        // This is an exact string match, so a listed "1.2" does not force an
                        // update for an installed "1.2.0".
                        if (vconfig.get(i).equals(version)) {
                            return 3;//需要进行强制更新
                        }
                    }
                }
                return 1;//非强制更新
            }
        }
        return result;
    }

    /**
     * Compares dot-separated segments left to right, padding the shorter version with "0", and
     * returns the first nonzero result (negative, zero or positive). Example: "1.2.10" vs "1.2.9"
     * compares 10 with 9 and is positive; "1.2" vs "1.2.0" returns 0.
     */
    private int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i].trim() : "0";
            String y = i < b.length ? b[i].trim() : "0";
            int c;
            try {
                c = Long.valueOf(x).compareTo(Long.valueOf(y));
            } catch (NumberFormatException e) {
                // A segment that is not a plain integer, such as "3-beta" or an empty string,
                // falls back to lexicographic comparison for that segment only.
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * @Description: 获取当前手机的版本号
     */
    private String getVersion() {
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            // getPackageName()是当前应用的包名，0表示不需要额外的标志
            int flags = 0;
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
            return packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback used when the package lookup throws, so isUpdate and the APK cleanup still have
        // a version to compare.
        return "1.0.1";
    }

    /**
     * @Description: 判断已下载的apk是否需要删除：版本号比本地app低，或者比服务器的版本号高时返回true
     */
    private boolean getVersionCompare(String serverVersion, String apkName, String version) {
        // Example with installed "2.1" and server "2.2": an APK "2.0" is older than installed and
        // is deleted. "2.1" and "2.2" are kept, and "2.3" is newer than the server and is deleted.
        boolean result = false;
        int versionResult = compareVersion(apkName, version);
        MyLog.e(TAG, "本地app版本号与下载的版本号结果：" + versionResult);
        if (versionResult >= 0) {
            versionResult = compareVersion(apkName, serverVersion);
            MyLog.e(TAG, "判断服务器本号和已经下载的apk版本号结果：" + versionResult);
            if (versionResult > 0) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * @Description: 根据目录中apk安装包名称里的版本号，判断安装包是否需要删除，需要则删除
     */
    private void isCheckInstallationPackageExists(String filePath, String serverVersion, String version) {
        MyLog.e(TAG, "apk安装包路径：" + filePath);
        ArrayList<String> apkNames = getVideoFileName(filePath);
        if (apkNames != null && apkNames.size() > 0) {
            for (int i = 0; i < apkNames.size(); i++) {
                MyLog.e(TAG, "apk安装包文件:" + apkNames.get(i));
                // Names are split on underscores, and each part containing an uppercase V is
                // treated as a version, so "SmartLockApp_V1.3" yields "1.3". A name with no such
                // part is never deleted.
                String[] strApk = apkNames.get(i).split("_");
                MyLog.e(TAG, "解析apk安装包大小:" + strApk.length);
                for (int j = 0; j < strApk.length; j++) {
                    MyLog.e(TAG, "解析apk安装包文件名:" + strApk[j]);
                    if (strApk[j].contains("V")) {
                        // Only uppercase V is stripped; parts without an uppercase V were already
                        // skipped by the check above.
                        String apkName = strApk[j].replace("V", "V").replace("V", "");
                        MyLog.e(TAG, "解析apk安装包版本号:" + apkName);
                        boolean result = getVersionCompare(serverVersion, apkName, version);
                        if (result) {
                            MyLog.e(TAG, "删除apk安装包:" + apkNames.get(i));
                            // Receives the extension-less name that getVideoFileName collected,
                            // not a full path.
                            Utils.deleteFile(apkNames.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * @return ArrayList<String>
     * @Description: 获取目录中的apk安装包名称（不含扩展名）
     */
    private ArrayList<String> getVideoFileName(String strPath) {
        // Lists only the top level of strPath. A missing or unreadable directory makes listFiles
        // return null, and the result is an empty list. The .apk test ignores case and surrounding
        // spaces, so "App_V1.2.APK" is included.
        ArrayList<String> filenames = new ArrayList<>();
        File file = new File(strPath);
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {// 判断是文件还是文件夹
                continue; // 目录不递归
            } else {
                String strFileName = files[i].getName();
                if (strFileName.trim().toLowerCase().endsWith(".apk")) {// 判断文件名是否以.apk结尾
                    MyLog.e(TAG, ".apk文件：" + strFileName);
                    filenames.add(Utils.getFileNameNoEx(strFileName));
                }
            }
        }
        return filenames;
    }

    /**
     * Holds CheckUpdate only weakly so queued messages do not keep it alive; once it has been
     * collected, messages are ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<CheckUpdate> updateRef = null;

        public MyHandler(CheckUpdate update) {
            updateRef = new WeakReference<>(update);
        }

        @Override
        public void handleMessage(Message msg) {
            if (updateRef.get() == null) {
                return;
            }
            switch (msg.what) {

                case MSG_CONNECT_FAIL:
                    // Both outcomes only clear the isVersion flag on the shared
                    // RunStatus.versionInfo and log; no listener is told.
                    RunStatus.versionInfo.setIsVersion(false);
                    CheckUpdate update = updateRef.get();
                    MyLog.e(TAG, "获取数据失败");
                    break;
                case MSG_NO_UPDATE:
                    RunStatus.versionInfo.setIsVersion(false);
                    update = updateRef.get();
                    MyLog.i(TAG, "没有更新");

                    break;

            }

        }
    }


    private void mySendMessage(Message msg) {
        if (myHandler == null) {
            return;
        }
        myHandler.sendMessage(msg);
    }

    /**
     * Drops the message silently once setRemoveMessages has nulled the handler, so a check that
     * finishes after teardown causes no handler work.
     */
    private void mySendEmptyMessage(int what) {
        if (myHandler == null) {
            return;
        }
        myHandler.sendEmptyMessage(what);
    }

    //移除所有未执行的消息并释放handler
    public void setRemoveMessages() {
        //remove所有未执行的messages
        if (null != myHandler) {
            // A null token removes every pending callback and message for this handler.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
    }

    /**
     * This is the type that Builder.monitorUpdateApplication requires. Its default onUpdateApp
     * only logs, so an available update is acted on only if a subclass overrides it.
     */
    public static abstract class UpdateAppListener implements UpdateApplicationListener {
        @Override
        public void onUpdateApp(String url, boolean isUpdate) {
            MyLog.e(TAG, "DownLoadListener  ==>  onStart");
        }
    }

    public interface UpdateApplicationListener {
        void onUpdateApp(String url, boolean isUpdate);
    }

    /**
     * Only the Context constructor is public. versions must be set before build because
     * checkForUpdates writes into it, and the listener is needed for the update cases.
     */
    public static class Builder {
        private Context context;
        private UpdateAppListener updateApp = null;
        private VersionInfo versions;

        private Builder() {

        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder versions(VersionInfo versions) {
            this.versions = versions;
            return this;
        }

        public Builder monitorUpdateApplication(UpdateAppListener updateApp) {
            this.updateApp = updateApp;
            return this;
        }

        public CheckUpdate build() {
            return new CheckUpdate(this);
        }
    }
}
