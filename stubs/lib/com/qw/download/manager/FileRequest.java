// Stand-in for the qw download library: creates, pauses and resumes download tasks by id.
package com.qw.download.manager;

import com.qw.download.entities.DownloadFile;

public class FileRequest {
    private final DownloadFile file;

    private FileRequest(DownloadFile file) {
        this.file = file;
    }

    /** The task with this id, or null if none was added. */
    public static DownloadFile getFile(String id) {
        return DownloadManager.files.get(id);
    }

    public static FileRequest create(String id) {
        DownloadFile f = DownloadManager.files.get(id);
        return new FileRequest(f != null ? f : new DownloadFile(id));
    }

    /** Continue a partial file with an HTTP Range request instead of starting over. */
    public FileRequest setRange(boolean range) {
        file.range = range;
        return this;
    }

    public FileRequest setName(String name) {
        file.name = name;
        return this;
    }

    public FileRequest setUrl(String url) {
        file.url = url;
        return this;
    }

    public FileRequest setDir(String dir) {
        file.dir = dir;
        return this;
    }

    public void addDownload() {
        if (file.dir == null) {
            file.dir = DownloadConfig.get().downloadDir;
        }
        DownloadManager.files.put(file.getId(), file);
        DownloadManager.start(file);
    }

    public void pauseDownload() {
        DownloadManager.pause(file);
    }

    public void resumeDownload() {
        if (!file.isDone()) {
            DownloadManager.start(file);
        }
    }
}
