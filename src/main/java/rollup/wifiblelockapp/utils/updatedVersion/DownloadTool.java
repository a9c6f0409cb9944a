/*
 * Downloads the update APK with the com.qw.download library and shows its progress in a
 * notification. All state is static: firingDownload configures the library, then
 * breakpointDownload builds the ApkEntry for the current server version. breakpointDownload then
 * opens DownloadActivity for a finished file, starts a fresh ranged download, or resumes a partial
 * one. Progress arrives only after addObserver registers the watcher, which updates the
 * notification, forwards sizes to the DownListener, and on completion unregisters itself and opens
 * DownloadActivity. pauseDownload and resumeDownload act on the current entry.
 */
package rollup.wifiblelockapp.utils.updatedVersion;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.qw.download.entities.DownloadFile;
import com.qw.download.manager.DownloadConfig;
import com.qw.download.manager.DownloadManager;
import com.qw.download.manager.DownloadWatcher;
import com.qw.download.manager.FileRequest;
import com.sch.rfview.R;

import java.io.File;

import rollup.wifiblelockapp.activity.DownloadActivity;
import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;

public class DownloadTool {
    private static final String TAG = "DownloadTool";

    /**
     * Entry for the version in RunStatus.versionInfo. Each breakpointDownload call replaces it,
     * and the watcher reads it to filter events by id.
     */
    private static ApkEntry entry;

    /**
     * Last activity passed to firingDownload. It is used for system services, notifications and
     * starting DownloadActivity, so it must be set before the watcher fires.
     */
    private static Activity activity;

    private static DownListener downListener;

    /**
     * A single fixed id, so each progress update replaces the previous notification and
     * removeObserver can cancel it.
     */
    private static final int NotificationID = 65536;
    private static NotificationCompat.Builder builder;
    private static NotificationManager mNotificationManager;

    /**
     * Remembers across calls that the current entry finished, letting breakpointDownload skip the
     * library check; it is reset when the version changes.
     */
    private static volatile boolean isDownloadComplete;

    /**
     * An instance method that sets the shared static listener, so it affects every caller of the
     * static methods.
     */
    public void setMonitorListener(DownListener downListener) {
        DownloadTool.downListener = downListener;
    }

    //开启下载
    public static void firingDownload(Activity activity, String url) {
        // Stored first because both the download directory and the manager init read it.
        DownloadTool.activity = activity;
        MyLog.e(TAG, "onCreate---");
        MyLog.e(TAG, "url = " + url);
        //初始化下载配置
        DownloadConfig.init(new DownloadConfig.Builder()
                .setConnectTimeout(10 * 1000)//设置连接超时
                .setReadTimeout(10 * 1000)//设置读取超时
                .setMaxTask(1)//设置同时下载的任务数
                .setMaxThread(5)//设置每个任务的线程数
                .setAutoResume(true)//是否自动恢复下载
                .setRetryCount(3)//设置重试次数
                .setDownloadDir(DownloadTool.activity.getExternalCacheDir().getAbsolutePath())
                .builder());
        //初始化下载管理器
        DownloadManager.init(DownloadTool.activity.getApplicationContext());
        // A null url still initialises the library but starts, resumes and opens nothing.
        if(url != null){
            //断点下载
            breakpointDownload(url);
        }
    }

    //插入观察者模式，观察是否成功下载
    private static final DownloadWatcher watcher = new DownloadWatcher() {
        // Called for every tracked file. Events arriving before any entry exists, or whose id
        // differs from the current entry, are ignored.
        protected void onChanged(DownloadFile e) {
            if (entry != null) {
                MyLog.e(TAG, "onChanged--- id = " + entry.id() + " e.getId()" + e.getId());
                MyLog.e(TAG, "onChanged--- e.getCurrentLength() = " + e.getCurrentLength() + " e.getContentLength()" + e.getContentLength());
                if (TextUtils.equals(entry.id(), e.getId())) {
                    //检测下载情况
                    String currentLength = "0KB";//当前下载文件大小
                    // A zero or negative length is shown as "0KB" instead of being formatted.
                    if(e.getCurrentLength() > 0) {
                        currentLength = Utils.getFormatSize(e.getCurrentLength());
                    }
                    String contentLength = "0KB";//文件总大小
                    if(e.getContentLength() > 0){
                        contentLength = Utils.getFormatSize(e.getContentLength());
                    }
                    // Kept in the static field so removeObserver can later cancel the
                    // notification.
                    mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    //Android 8.0以上版本适配
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //创建NotificationChannel
                        NotificationChannel mChannel = new NotificationChannel(entry.id(), entry.name, NotificationManager.IMPORTANCE_LOW);
                        //添加channel
                        mNotificationManager.createNotificationChannel(mChannel);
                        //创建Builder
                        builder = new NotificationCompat.Builder(activity.getApplicationContext());
                        // 设置ICON
                        builder.setSmallIcon(R.mipmap.ic_launcher);
                        // 设置状态栏提示文字
                        builder.setTicker("正在下载新版本");
                        // 设置通知内容
                        builder.setContentTitle(getApplicationName());
                        builder.setContentText("正在下载 " + currentLength + "/" + contentLength);
                        // 设置数字角标
                        builder.setNumber(0);
                        // Must match the channel created above, which is keyed by the entry id.
                        // That channel is re-created on every event, which Android ignores once it
                        // exists, and its low importance keeps the updates silent.
                        builder.setChannelId(entry.id());
                    } else {
                        //Android 8.0以下版本适配
                        // 创建Builder,
                        builder = new NotificationCompat.Builder(activity.getApplicationContext());
                        // 设置ICON
                        builder.setSmallIcon(R.mipmap.ic_launcher);
                        // 设置状态栏提示文字
                        builder.setTicker("正在下载新版本");
                        // 设置通知内容
                        builder.setContentTitle(getApplicationName());
                        builder.setContentText("正在下载 " + currentLength + "/" + contentLength);
                        // 设置数字角标
                        builder.setNumber(0);
                    }
                    builder.setAutoCancel(true);
                    Notification notification = builder.build();
                    mNotificationManager.notify(NotificationID, notification);
                    if (downListener != null) {
                        downListener.onDownListener(currentLength, contentLength);
                    }
                    // Completion needs equal lengths plus the done flag, and is handled only while
                    // the application reports a top activity. Otherwise the observer stays
                    // registered and a later event can still trigger it.
                    if (e.getCurrentLength() == e.getContentLength() && e.isDone()) {
                        if(MainApplication.getInstance().getTopActivity() != null) {
                            MyLog.e(TAG, "onSuccess -- 下载完成");
                            // Unregistering first cancels the progress notification and stops
                            // further events, so completion is handled once.
                            removeObserver();
                            if (downListener != null) {
                                downListener.onDownSuccess();
                            }
                            MyLog.e(TAG, "DownloadFile -- id = " + e.getId() + " Url = " + e.getUrl() + " Path = "
                                    + e.getPath());
                            // The full path is stored on the shared version info and also passed
                            // in the "file" extra.
                            RunStatus.versionInfo.setInstallationPath(entry.path + entry.name);
                            Intent intent = new Intent(activity, DownloadActivity.class);
                            intent.putExtra("file", entry.path + entry.name);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        }
    };

    //添加下载观察者
    public static void addObserver() {
        // Must be called for progress or completion to be seen, because firingDownload does not
        // register the watcher itself.
        DownloadManager.addObserver(watcher);
    }

    //移除下载观察者
    public static void removeObserver() {
        if(mNotificationManager != null) {
            mNotificationManager.cancel(NotificationID);
        }
        DownloadManager.removeObserver(watcher);
    }


    //暂停下载
    public static void pauseDownload() {
        MyLog.i(TAG, "停止下载---");
        // Acts only when there is an entry with a non-empty id and the library holds a record for
        // it.
        if (null != entry && entry.id().length() > 0 && null != FileRequest.getFile(entry.id())) {
            FileRequest.create(entry.id()).pauseDownload();
        }
    }

    //恢复下载
    public static void resumeDownload() {
        MyLog.i(TAG, "恢复下载---");
        if (null != entry && entry.id().length() > 0 && null != FileRequest.getFile(entry.id())) {
            FileRequest.create(entry.id()).resumeDownload();
        }
    }

    //断点下载
    private static void breakpointDownload(String url) {
        // A change of server version invalidates the cached completion flag. For example, an
        // earlier entry "SmartLockApp_V1.2.apk" with the version now "1.3" resets it, while a
        // repeat call for "1.2" keeps it.
        if (null != entry && !TextUtils.equals(entry.name, "SmartLockApp_V" + RunStatus.versionInfo.getVersion() + ".apk")) {
            isDownloadComplete = false;
        }
        entry = new ApkEntry();
        entry.name = "SmartLockApp_V" + RunStatus.versionInfo.getVersion() + ".apk";
        entry.url = url;
        // The request directory comes from Utils.buildPath(), and the final file path is that
        // directory joined directly with the name.
        entry.path = Utils.buildPath();
        DownloadFile file = FileRequest.getFile(entry.id());
        File fileApk = new File(entry.path + entry.name);
        // Three cases. A finished file (cached flag, or a done record with equal lengths) opens
        // the install screen. No record, or an idle record with nothing downloaded, starts a new
        // download. Anything else, such as a paused partial file, is resumed.
        if (isDownloadComplete || (null != file && file.isDone() && file.getCurrentLength() == file.getContentLength())) {
            MyLog.i(TAG, "已经下载---");
            isDownloadComplete = true;
            RunStatus.versionInfo.setInstallationPath(entry.path + entry.name);
            //弹出对话框，提示用户需要更新
            if(MainApplication.getInstance().getTopActivity() != null) {
                if (downListener != null) {
                    downListener.onDownloaded();
                }

                pauseDownload();
                Intent intent = new Intent(activity, DownloadActivity.class);
                intent.putExtra("file", entry.path + entry.name);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } else if (file == null || (file.getCurrentLength() <= 0 && !file.isDownloading())) {//没有下载就开始下载
            MyLog.i(TAG, "开始下载---");
            isDownloadComplete = false;
            // The ranged request lets a later call continue from the partial file instead of
            // starting over.
            FileRequest.create(entry.id()).setRange(true)
                    .setName(entry.name)
                    .setUrl(entry.url)
                    .setDir(entry.path).addDownload();
        } else {//下载了一半，接着下载
            MyLog.i(TAG, "恢复下载---");
            resumeDownload();
        }
    }

    //获取App的名称
    private static String getApplicationName() {
        // Reads the application label from the package manager; it is used as the notification
        // title.
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = activity.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }
}
