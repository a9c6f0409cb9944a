/*
 * Holds permission checks shared by the Tuya video screens. requestPermission checks the
 * permission, may show a rationale toast, raises the isPermission flag and starts the system
 * request. The outcome reaches the activity's onRequestPermissionsResult with the given
 * requestCode.
 */
package rollup.wifiblelockapp.tuya.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import rollup.wifiblelockapp.application.MainApplication;

/**
 * 涂鸦视频页面共用的权限处理
 */
public class Constants {
    /** 正在申请权限（系统权限框遮住视频页时，onPause 不断开视频） */
    public static boolean isPermission = false;

    public static boolean hasRecordPermission() {
        // Returns false when the application instance is not available yet, as well as when
        // recording audio is not granted.
        MainApplication app = MainApplication.getInstance();
        return app != null && ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** 已有权限返回 true；否则申请权限（需要时先提示 tip）并返回 false */
    public static boolean requestPermission(Activity activity, String permission, int requestCode, String tip) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The tip appears only when the system says a rationale is due, typically after an earlier
        // denial. It does not wait: the system dialog follows at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
        }
        // The flag is set before the request, so it is already true when the permission dialog
        // pauses the activity. This code only ever sets it to true.
        isPermission = true;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
