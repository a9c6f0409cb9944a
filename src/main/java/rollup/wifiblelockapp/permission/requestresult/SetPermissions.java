/*
 * Shows a dialog naming the denied permissions and offers to open this app's page in system
 * settings, where the user can grant them by hand. Cancel only closes the dialog.
 */
package rollup.wifiblelockapp.permission.requestresult;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/**
 * 权限被永久拒绝时，提示用户到系统设置里手动开启
 */
public class SetPermissions {
    private static final String TAG = "SetPermissions";

    public static void openAppDetails(final Activity activity, String names) {
        // A null or finishing activity gets no dialog, because showing a window on a finishing
        // activity can fail, so the call does nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // names fills the placeholder in perm_dialog_msg, and the button callback captures
        // activity, which is why the parameter is final.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.purview)
                .setMessage(activity.getString(R.string.perm_dialog_msg, names))
                .setPositiveButton(R.string.perm_go_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URI opens this app's own details page rather than a generic
                        // list. Starting it is wrapped so that a device without that screen only
                        // logs the failure.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            MyLog.e(TAG, "open settings failed", e);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
