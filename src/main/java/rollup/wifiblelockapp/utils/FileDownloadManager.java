/*
 * Downloads a list of media files one at a time on a background thread, saves each under the
 * storage media directory and records it in the media database. getPicDownloadInstance and
 * getVideoDownloadInstance each return their own instance, so a picture batch and a video batch
 * can run at once, each with its own running flag, progress and listener. startDownLoad starts the
 * worker, and download fetches one file into a temporary file, renames it into place and adds the
 * database row. The listener hears about every item, whether it succeeded or failed.
 */
package rollup.wifiblelockapp.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.bean.MediaBean;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;

/**
 * 逐个下载服务器上的图片或视频（GET /iot/files/文件名，带登录 cookie），
 * 以服务器文件名保存到 存储目录/media/ 下并写入多媒体数据库。
 */
public class FileDownloadManager {
    private static final String TAG = FileDownloadManager.class.getSimpleName();
    private static final String MEDIA_DIR = "/media/";

    private static FileDownloadManager picInstance;
    private static FileDownloadManager videoInstance;

    /**
     * True from the start of a batch until its last item finishes. It is written by the worker
     * thread and read by callers, hence volatile.
     */
    private volatile boolean running = false;
    /**
     * Index of the item in progress out of downloadingAllNum. Both describe the current or most
     * recent batch.
     */
    private volatile int downloadingPosition = 0;
    private volatile int downloadingAllNum = 0;
    /**
     * The worker reads the listener once per item, so a listener set partway through a batch
     * receives the items after that point.
     */
    private volatile FileDownloadListener listener = null;

    public static synchronized FileDownloadManager getPicDownloadInstance() {
        if (picInstance == null) {
            picInstance = new FileDownloadManager();
        }
        return picInstance;
    }

    public static synchronized FileDownloadManager getVideoDownloadInstance() {
        if (videoInstance == null) {
            videoInstance = new FileDownloadManager();
        }
        return videoInstance;
    }

    public boolean isRunning() {
        return running;
    }

    public int getDownloadingPosition() {
        return downloadingPosition;
    }

    public int getDownloadingAllNum() {
        return downloadingAllNum;
    }

    public void setDownloadCallback(FileDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * 已在下载时忽略新的列表。
     */
    public synchronized void startDownLoad(final ArrayList<MediaBean> beans) {
        // A null or empty list, or any call made while a batch is running, is dropped rather than
        // queued.
        if (running || beans == null || beans.size() == 0) {
            return;
        }
        // running is set under the method lock before the thread starts, so a second call made
        // right after sees it and returns.
        running = true;
        downloadingPosition = 0;
        downloadingAllNum = beans.size();
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < beans.size(); i++) {
                    downloadingPosition = i;
                    MediaBean mb = beans.get(i);
                    String err = download(mb);
                    // running drops before the last callback, so a listener reacting to the final
                    // item already sees isRunning as false and can start the next batch.
                    if (i == beans.size() - 1) {
                        running = false;
                    }
                    FileDownloadListener l = listener;
                    if (err == null) {
                        if (l != null) {
                            l.fileDownloadSuc(mb.downloadFileName, mb.path);
                        }
                    } else {
                        MyLog.w(TAG, err);
                        if (l != null) {
                            l.fileDownloadFail(err);
                        }
                    }
                }
                running = false;
            }
        }.start();
    }

    /**
     * 成功返回 null，失败返回原因。
     */
    private String download(MediaBean mb) {
        Context ctx = MainApplication.getInstance();
        // Failures are returned as text instead of thrown, so one bad item does not stop the rest
        // of the batch.
        if (ctx == null || mb.downloadFileName == null) {
            return "no context or file name";
        }
        // Only the last path component is used, for both the URL and the saved file:
        // "a/b/clip.mp4" becomes "clip.mp4".
        String name = new File(mb.downloadFileName).getName();
        File dir = new File(Utils.getStorageDir() + MEDIA_DIR);
        // Fails only when the directory is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            return "cannot create " + dir;
        }
        // 图片和视频两个实例可能同时下载，临时文件按文件名区分
        File temp = new File(dir, name + "." + ConstantValue.TEMP_DOWNLOAD_FILE_NAME);
        File target = new File(dir, name);
        HttpsURLConnection conn = null;
        try {
            // URLEncoder produces form encoding, where a space becomes "+", but in a URL path "+"
            // is literal, so it is turned into %20. Example: "my photo.jpg" becomes
            // "my%20photo.jpg".
            conn = HttpsUtils.openConnection(ctx, "/iot/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            conn.setRequestMethod("GET");
            // Any status other than 200 is reported with its code, and nothing is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return name + ": http " + conn.getResponseCode();
            }
            InputStream is = conn.getInputStream();
            // Data goes to the temporary file first, so an interrupted download never leaves a
            // partial file under the final name.
            OutputStream os = new FileOutputStream(temp);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
            } finally {
                // Both streams are closed even when reading or writing throws.
                os.close();
                is.close();
            }
            // An existing file with the same name is removed first, because File.renameTo may fail
            // when the target exists.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                return name + ": rename failed";
            }
            // The bean gets the saved path and the current user's ID before it is stored, and that
            // saved path is also what the listener receives.
            mb.path = target.getAbsolutePath();
            mb.userId = RunStatus.userInfo.id;
            DBUtils.addMedia(ctx, mb);
            return null;
        } catch (Exception e) {
            // Any exception, including a failed connection, removes the partial temporary file.
            temp.delete();
            return name + ": " + e;
        } finally {
            if (conn != null) {
                // disconnect runs on every path, including the early return after a bad status.
                conn.disconnect();
            }
        }
    }

    /**
     * Called on the worker thread, not the main thread. fileDownloadSuc receives the file name as
     * the bean gave it, together with the saved absolute path.
     */
    public interface FileDownloadListener {
        void fileDownloadSuc(String fileFullName, String path);

        void fileDownloadFail(String msg);
    }
}
