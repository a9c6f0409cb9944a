// Does the host's part that Robolectric leaves out for Paho's MqttAndroidClient: binding its MqttService.
package rollup.wifiblelockapp.standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public final class MqttServiceBinding {
    private MqttServiceBinding() {
    }

    /** After this, bindService for MqttService in this application connects to a Robolectric-built service. */
    public static MqttService bind(Application app) {
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MqttService.class));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), binder);
        return service;
    }
}
