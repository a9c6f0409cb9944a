package rollup.wifiblelockapp.share;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.ShareActivity;
import rollup.wifiblelockapp.activity.ShareListActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.btlock.LockSettingsActivity;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapphjjd.R;

/** Steps the sharing tests share: switching accounts, and reaching and reading the share screens. */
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
        return d.submitLogin(account, PASSWORD);
    }

    /** From the main screen: the lock's page, its settings, and the users it is shared with. */
    static ShareListActivity openLockShareList(AppDriver d, String lockName) throws Exception {
        d.waitFor(lockName + " listed", 5000, () -> d.shows(lockName));
        d.clickText(lockName);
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
        d.waitFor("dialog \"" + message + "\"", timeoutMs, () -> message.equals(d.dialogMessage()) ? true : null);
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
}
