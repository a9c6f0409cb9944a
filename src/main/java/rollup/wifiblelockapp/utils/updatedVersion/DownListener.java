/*
 * Implements every IListener callback as a no-op; this is the type DownloadTool.setMonitorListener
 * accepts.
 */
package rollup.wifiblelockapp.utils.updatedVersion;

public class DownListener implements IListener {

    @Override
    public void onDownListener(String currentSize, String totalSize) {
    }

    @Override
    public void onDownloaded() {
    }

    @Override
    public void onDownSuccess() {
    }

}
