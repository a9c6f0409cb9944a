/*
 * Turns Android permission strings into readable names for prompts. getInstance lazily builds one
 * shared instance under the class lock. getPermissionNames maps each permission through getNameRes
 * to a string resource, drops repeated names while keeping first-seen order, and joins them with a
 * localized separator. When the application instance is null it falls back to the raw permission
 * strings joined with a comma and a space.
 */
package rollup.wifiblelockapp.permission;

import android.Manifest;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapphjjd.R;

/**
 * 权限名称
 */
public class PermissionUtils {
    /** 申请权限的请求码 */
    public static final int ResultCode1 = 1;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PermissionUtils instance = null;

    public static synchronized PermissionUtils getInstance() {
        if (instance == null) {
            instance = new PermissionUtils();
        }
        return instance;
    }

    /** 把权限转成用户能看懂的名称并连接起来，同一类只出现一次 */
    public String getPermissionNames(List<String> permissions) {
        // Without an application context no resources can be read, so both the names and the
        // separator fall back to plain text.
        Context context = MainApplication.getInstance();
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            String name = context == null ? permission : context.getString(getNameRes(permission));
            // Names are deduplicated by display name, not by permission, so FINE and COARSE
            // location give one entry, and so do any two unlisted permissions, since both map to
            // perm_name_other. Example: [FINE_LOCATION, COARSE_LOCATION, RECORD_AUDIO] gives two
            // names, location then microphone.
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        String separator = context == null ? ", " : context.getString(R.string.perm_name_separator);
        StringBuilder sb = new StringBuilder();
        // The separator goes only between names, so an empty list returns an empty string and a
        // single name has no separator.
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(names.get(i));
        }
        return sb.toString();
    }

    /**
     * Permissions in the same case group share one resource, and any permission not listed maps to
     * perm_name_other.
     */
    private static int getNameRes(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return R.string.perm_name_location;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return R.string.perm_name_storage;
            case Manifest.permission.BLUETOOTH:
            case Manifest.permission.BLUETOOTH_ADMIN:
                return R.string.perm_name_bluetooth;
            case Manifest.permission.RECORD_AUDIO:
                return R.string.perm_name_microphone;
            case Manifest.permission.INTERNET:
                return R.string.perm_name_network;
            default:
                return R.string.perm_name_other;
        }
    }
}
