/*
 * Contract for handling the system's permission result and reporting whether every requested
 * permission was granted.
 */
package rollup.wifiblelockapp.permission.requestresult;

import android.app.Activity;

public interface IRequestPermissionsResult {
    boolean doRequestPermissionsResult(Activity activity,String[] permissions, int[] grantResults);
}
