/*
 * Interprets the outcome of a permission request. It returns true only when grantResults is
 * non-empty and every entry is granted. Otherwise it collects each denied permission for which the
 * system would no longer show a rationale. That usually means the user chose not to be asked
 * again. It then sends the user to the app's settings page through SetPermissions, with display
 * names from PermissionUtils. getInstance creates one shared instance on its first call.
 */
package rollup.wifiblelockapp.permission.requestresult;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import rollup.wifiblelockapp.permission.PermissionUtils;

public class RequestPermissionsResultSetApp implements IRequestPermissionsResult {

    private static RequestPermissionsResultSetApp requestPermissionsResult;

    public static RequestPermissionsResultSetApp getInstance() {
        if (requestPermissionsResult == null) {
            requestPermissionsResult = new RequestPermissionsResultSetApp();
        }
        return requestPermissionsResult;
    }

    @Override
    public boolean doRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults) {
        boolean isAllGranted = grantResults.length > 0;
        // An empty grantResults means the request was interrupted, so it is not treated as granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
                break;
            }
        }

        if (isAllGranted) {
            return true;
        } else {
            List<String> isNoRequest = new ArrayList<>();
            // Checking both lengths keeps the indexes paired and in range if the two arrays differ
            // in size.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                // A denied permission that still allows a rationale is skipped, since the normal
                // dialog can be shown for it again.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])){
                    isNoRequest.add(permissions[i]);
                }
            }
            if (isNoRequest.size() > 0) {
                //跳转到手动设置
                SetPermissions.openAppDetails(activity, PermissionUtils.getInstance().getPermissionNames(isNoRequest));
            }
        }
        // Also reached after the settings page is opened, because nothing has been granted yet at
        // that point.
        return false;
    }

}
