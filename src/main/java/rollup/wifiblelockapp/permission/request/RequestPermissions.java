/*
 * Requests from the system only the permissions that are not yet granted. Below Android 6.0 the
 * entry point returns true at once, since runtime grants do not apply there. Otherwise it filters
 * the array through CheckPermission and opens the system dialog for whatever remains. A false
 * return means the user's answer arrives later through the Activity's permission callback, matched
 * by the request code. getInstance creates one shared instance on its first call.
 */
package rollup.wifiblelockapp.permission.request;

import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.List;

public class RequestPermissions implements IRequestPermissions {
    private static RequestPermissions requestPermissions;

    public static RequestPermissions getInstance() {
        if (requestPermissions == null){
            requestPermissions = new RequestPermissions();
        }
        return requestPermissions;
    }

    @Override
    public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return requestNeedPermission(activity,permissions, requestCode);
    }

    /**
     * 是否申请所有权限
     */
    private boolean requestAllPermission(Activity activity,String[] permissions, int requestCode) {
        if (CheckPermission.checkPermissionAllGranted(activity,permissions)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    /**
     * 申请需要的权限
     */
    private boolean requestNeedPermission(Activity activity,String[] permissions, int requestCode) {
        // An empty list means nothing is left to ask for, so no dialog is opened.
        List<String> needRequestPermissionList = CheckPermission.checkPermissionDenied(activity,permissions);
        if (needRequestPermissionList.size() == 0) {//全部权限都已获取
            return true;
        } else {//请求权限方法
            // Sizing the target array to the list gives toArray an exact fit, so the call fills
            // and returns that same array.
            String[] array = needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]);
            ActivityCompat.requestPermissions(activity, array, requestCode);
            return false;//还未开启权限
        }
    }

}
