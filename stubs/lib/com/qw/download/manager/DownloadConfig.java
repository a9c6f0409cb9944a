// Stand-in for the qw download library: global download settings.
package com.qw.download.manager;

public class DownloadConfig {
    private static DownloadConfig config = new Builder().builder();

    final int connectTimeout;
    final int readTimeout;
    final int maxTask;
    final boolean autoResume;
    final int retryCount;
    final String downloadDir;

    private DownloadConfig(Builder b) {
        connectTimeout = b.connectTimeout;
        readTimeout = b.readTimeout;
        maxTask = Math.max(1, b.maxTask);
        autoResume = b.autoResume;
        retryCount = Math.max(0, b.retryCount);
        downloadDir = b.downloadDir;
    }

    public static void init(DownloadConfig c) {
        config = c;
    }

    static DownloadConfig get() {
        return config;
    }

    public static class Builder {
        private int connectTimeout = 15000;
        private int readTimeout = 15000;
        private int maxTask = 3;
        private boolean autoResume;
        private int retryCount;
        private String downloadDir;

        public Builder setConnectTimeout(int ms) {
            connectTimeout = ms;
            return this;
        }

        public Builder setReadTimeout(int ms) {
            readTimeout = ms;
            return this;
        }

        /** Tasks that download at the same time. */
        public Builder setMaxTask(int n) {
            maxTask = n;
            return this;
        }

        /** Connections per task (this replacement uses one, so it is not kept). */
        public Builder setMaxThread(int n) {
            return this;
        }

        /** Whether DownloadManager.init restarts tasks that had stopped on an error. */
        public Builder setAutoResume(boolean resume) {
            autoResume = resume;
            return this;
        }

        public Builder setRetryCount(int n) {
            retryCount = n;
            return this;
        }

        /** Where files go when a request names no dir. */
        public Builder setDownloadDir(String dir) {
            downloadDir = dir;
            return this;
        }

        public DownloadConfig builder() {
            return new DownloadConfig(this);
        }
    }
}
