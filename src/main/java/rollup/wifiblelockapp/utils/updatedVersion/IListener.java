/*
 * Callbacks for download progress sizes, an already-finished file, and completion.
 */
package rollup.wifiblelockapp.utils.updatedVersion;

/**
 * Des: 下载状态回调
 */
public interface IListener {
    void onDownListener(String currentSize, String totalSize);

    void onDownloaded();

    void onDownSuccess();
}
