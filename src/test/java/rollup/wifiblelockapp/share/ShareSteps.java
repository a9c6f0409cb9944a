package rollup.wifiblelockapp.share;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.ShareActivity;
import rollup.wifiblelockapp.activity.ShareListActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.btlock.LockSettingsActivity;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

/** Steps the sharing tests share: the second account's side, and reading the share screens. */
final class ShareSteps {
    static final String PASSWORD = "pass1234";

    private ShareSteps() {
    }

    /** Logs the current account out from the account tab and the other one in, on the same phone. */
    static MainFragmentActivity switchAccount(AppDriver d, String account) throws Exception {
        d.waitForTop(MainFragmentActivity.class, 10000);
        d.click(R.id.rbtn_account);
        d.click(R.id.btn_logout);
        d.waitForTop(LoginActivity.class, 5000);
        d.type(R.id.et_account, account);
        d.type(R.id.et_psd, PASSWORD);
        d.click(R.id.btn_login);
        return d.waitForTop(MainFragmentActivity.class, 20000);
    }

    /** From the main screen: the lock's page, its settings, and the users it is shared with. */
    static ShareListActivity openLockShareList(AppDriver d, String lockName) throws Exception {
        d.waitFor(lockName + " listed", 5000, () -> {
            try {
                d.clickText(lockName);
                return true;
            } catch (AssertionError notYet) {
                return null;
            }
        });
        d.waitForTop(DeviceDetailActivity.class, 5000);
        d.click(R.id.btn_setttings);
        d.waitForTop(LockSettingsActivity.class, 5000);
        d.click(R.id.rl_share);
        return d.waitForTop(ShareListActivity.class, 5000);
    }

    /** Waits for the app's MQTT connection: a notice the app sends before it is up is dropped. */
    static void awaitMqtt(AppDriver d) throws Exception {
        d.waitFor("MQTT connected", 10000, () -> MqttManager.getInstance().isConnected());
    }

    /** Taps "add" on the share list until the share screen opens (it is refused while the list loads). */
    static void openShareScreen(AppDriver d) throws Exception {
        d.waitFor("share screen", 5000, () -> {
            if (!(d.top() instanceof ShareActivity)) {
                d.click(R.id.btn_add);
            }
            return d.top() instanceof ShareActivity ? true : null;
        });
    }

    /** The text of the app's last toast (its own toast view). */
    static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast)).getText().toString();
    }

    /** The rows a list on the top screen shows, once it shows this many. */
    static List<View> rows(AppDriver d, int count) throws Exception {
        RecyclerView list = d.top().findViewById(R.id.animrfrecyclerview);
        return d.waitFor(count + " rows", 10000, () -> {
            if (list.getAdapter() == null || list.getAdapter().getItemCount() != count || list.getChildCount() < count
                    || count == 0 && list.getChildCount() > 0) {
                return null;
            }
            List<View> rows = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                rows.add(list.getChildAt(i));
            }
            return rows;
        });
    }

    /** Waits for a dialog showing this message. */
    static void dialogSaying(AppDriver d, String message, long timeoutMs) throws Exception {
        d.waitFor("dialog \"" + message + "\"", timeoutMs, () -> d.dialog() != null
                && message.equals(text(d.dialog().getWindow().getDecorView(), R.id.dialog_msg)) ? true : null);
    }

    /**
     * Sends a notice to the app until it shows this dialog: the app subscribes to its topics a
     * moment after login, and a notice sent before that reaches no one.
     */
    static void noticeUntilShown(AppDriver d, String message, Callable<?> send) throws Exception {
        for (int i = 0; ; i++) {
            send.call();
            try {
                dialogSaying(d, message, 2000);
                return;
            } catch (AssertionError notYet) {
                if (i == 4) {
                    throw notYet;
                }
            }
        }
    }

    /** Whether a view on the top screen shows this text. */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Another phone on the broker, as the app's own MQTT client connects. */
    static MqttClient phone(String topic, BlockingQueue<String> received) throws Exception {
        MqttClient c = new MqttClient("ssl://broker.example:" + StandIns.MQTT_PORT, "phone" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(StandIns.sslContext(StandIns.file("src/main/assets/client_a.crt"),
                StandIns.file("src/main/assets/client_a.key")).getSocketFactory());
        c.connect(options);
        if (topic != null) {
            c.subscribe(topic, 2, (t, m) -> received.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
        }
        return c;
    }

    static MqttClient phone() throws Exception {
        return phone(null, new LinkedBlockingQueue<>());
    }

    static void close(MqttClient c) throws Exception {
        c.disconnect();
        c.close();
    }

    /** Another phone's session on the server: logs in and posts forms as the app does. */
    static final class OtherSession {
        private String cookie;

        OtherSession(String account) throws Exception {
            post("/iot/login", "user=" + account + "&password=" + PASSWORD);
        }

        String post(String path, String form) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(CloudServer.BASE_URL + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            String set = c.getHeaderField("Set-Cookie");
            if (set != null) {
                cookie = set.split(";")[0];
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }
}
