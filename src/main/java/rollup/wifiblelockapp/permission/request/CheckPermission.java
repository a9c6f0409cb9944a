/*
 * Static helpers that read each permission's current grant state through
 * ContextCompat.checkSelfPermission. One reports whether every permission in the array is granted.
 * The other collects only the ones still missing, so a caller can request just those.
 */
package rollup.wifiblelockapp.permission.request;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermission {
    /**
     * 是否完全授权
     */
    public static boolean checkPermissionAllGranted(Context context, String[] permissions) {
        // Returns false at the first permission that is not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查权限
     */
    public static List<String> checkPermissionDenied(Context context, String[] permissions) {
        // Keeps the input order, and comes back empty when everything is already granted or the
        // array is empty.
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }
}
