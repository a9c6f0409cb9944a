/*
 * Contract for asking an Activity to obtain runtime permissions under a request code.
 */
package rollup.wifiblelockapp.permission.request;

import android.app.Activity;

public interface IRequestPermissions {

    boolean requestPermissions(Activity activity, String[] permissions, int requestCode);
}
