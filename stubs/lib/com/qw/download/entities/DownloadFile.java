// Stand-in for the qw download library: one download task and its progress.
package com.qw.download.entities;

import java.io.File;

public class DownloadFile {
    public static final int STATE_IDLE = 0, STATE_DOWNLOADING = 1, STATE_PAUSED = 2, STATE_DONE = 3, STATE_ERROR = 4;

    private final String id;
    public volatile String url;
    public volatile String name;
    public volatile String dir;
    public volatile boolean range;
    public volatile long contentLength = -1;
    public volatile long currentLength;
    public volatile int state = STATE_IDLE;

    public DownloadFile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return new File(dir, name).getAbsolutePath();
    }

    /** Total size in bytes, or -1 while the server has not said. */
    public long getContentLength() {
        return contentLength;
    }

    public long getCurrentLength() {
        return currentLength;
    }

    public boolean isDone() {
        return state == STATE_DONE;
    }

    public boolean isDownloading() {
        return state == STATE_DOWNLOADING;
    }
}
