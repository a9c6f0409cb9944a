// Stand-in for the qw download library: observer of task progress (called on the main thread).
package com.qw.download.manager;

import com.qw.download.entities.DownloadFile;

public abstract class DownloadWatcher {
    protected abstract void onChanged(DownloadFile e);
}
