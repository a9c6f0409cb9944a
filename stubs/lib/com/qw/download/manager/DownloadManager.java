// Stand-in for the qw download library: runs downloads over HttpURLConnection (HTTPS through the default
// SSL socket factory) on background threads and reports progress to watchers on the main thread.
package com.qw.download.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.qw.download.entities.DownloadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final long NOTIFY_INTERVAL_MS = 300;

    static final Map<String, DownloadFile> files = new ConcurrentHashMap<>();
    private static final List<DownloadWatcher> watchers = new CopyOnWriteArrayList<>();
    /** Ids of tasks queued or running, so a task never runs twice at once. */
    private static final Set<String> active = ConcurrentHashMap.newKeySet();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ExecutorService executor;

    /** With auto resume, restarts the tasks that had stopped on an error (start makes the thread pool). */
    public static synchronized void init(Context ctx) {
        if (DownloadConfig.get().autoResume) {
            for (DownloadFile f : files.values()) {
                if (f.state == DownloadFile.STATE_ERROR) {
                    start(f);
                }
            }
        }
    }

    public static void addObserver(DownloadWatcher watcher) {
        if (!watchers.contains(watcher)) {
            watchers.add(watcher);
        }
    }

    public static void removeObserver(DownloadWatcher watcher) {
        watchers.remove(watcher);
    }

    static synchronized void start(final DownloadFile f) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(DownloadConfig.get().maxTask);
        }
        f.state = DownloadFile.STATE_DOWNLOADING;
        notifyChanged(f);
        if (!active.add(f.getId())) {
            return; // already queued or running: it carries on
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(f);
                } finally {
                    finish(f);
                }
            }
        });
    }

    /** A resume that came after the task had stopped for a pause starts it again. */
    private static synchronized void finish(DownloadFile f) {
        active.remove(f.getId());
        if (f.state == DownloadFile.STATE_DOWNLOADING) {
            start(f);
        }
    }

    static void pause(DownloadFile f) {
        if (f.state == DownloadFile.STATE_DOWNLOADING) {
            f.state = DownloadFile.STATE_PAUSED;
            notifyChanged(f);
        }
    }

    private static void download(DownloadFile f) {
        DownloadConfig config = DownloadConfig.get();
        for (int attempt = 0; ; attempt++) {
            try {
                transfer(f, config);
                return;
            } catch (IOException e) {
                Log.w(TAG, "download " + f.getId() + " attempt " + attempt + ": " + e);
                if (f.state != DownloadFile.STATE_DOWNLOADING) {
                    return;
                }
                if (attempt >= config.retryCount) {
                    f.state = DownloadFile.STATE_ERROR;
                    notifyChanged(f);
                    return;
                }
                SystemClock.sleep(1000);
            } catch (RuntimeException e) {
                Log.w(TAG, "download " + f.getId() + " failed: " + e);
                f.state = DownloadFile.STATE_ERROR;
                notifyChanged(f);
                return;
            }
        }
    }

    private static void transfer(DownloadFile f, DownloadConfig config) throws IOException {
        File out = new File(f.dir, f.name);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        long start = f.range && out.exists() ? out.length() : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(f.url).openConnection();
        try {
            conn.setConnectTimeout(config.connectTimeout);
            conn.setReadTimeout(config.readTimeout);
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = conn.getResponseCode();
            boolean append;
            if (code == HttpURLConnection.HTTP_PARTIAL && start > 0) {
                append = true;
                long len = conn.getContentLengthLong();
                f.contentLength = len < 0 ? -1 : start + len;
            } else if (code == 416 && start > 0) {
                // the partial file already holds everything
                f.contentLength = start;
                f.currentLength = start;
                f.state = DownloadFile.STATE_DONE;
                notifyChanged(f);
                return;
            } else if (code == HttpURLConnection.HTTP_OK) {
                append = false;
                start = 0;
                f.contentLength = conn.getContentLengthLong();
            } else {
                throw new IOException("HTTP " + code + " for " + f.url);
            }
            f.currentLength = start;
            long lastNotify = 0;
            try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(out, append)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (f.state != DownloadFile.STATE_DOWNLOADING) {
                        return;
                    }
                    os.write(buf, 0, n);
                    f.currentLength += n;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastNotify >= NOTIFY_INTERVAL_MS) {
                        lastNotify = now;
                        notifyChanged(f);
                    }
                }
            }
            if (f.contentLength >= 0 && f.currentLength != f.contentLength) {
                throw new IOException("connection closed at " + f.currentLength + " of " + f.contentLength);
            }
            f.contentLength = f.currentLength;
            f.state = DownloadFile.STATE_DONE;
            notifyChanged(f);
        } finally {
            conn.disconnect();
        }
    }

    /** Posts the task's state as it is now (a copy) to the watchers on the main thread. */
    private static void notifyChanged(DownloadFile f) {
        final DownloadFile copy = new DownloadFile(f.getId());
        copy.url = f.url;
        copy.name = f.name;
        copy.dir = f.dir;
        copy.range = f.range;
        copy.contentLength = f.contentLength;
        copy.currentLength = f.currentLength;
        copy.state = f.state;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadWatcher w : watchers) {
                    w.onChanged(copy);
                }
            }
        });
    }
}
