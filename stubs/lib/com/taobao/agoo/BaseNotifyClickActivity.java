// Stand-in for the Agoo vendor-notification click activity: keeps the parsers that read a vendor
// notification's payload out of the opening intent.
package com.taobao.agoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BaseNotifyClickActivity extends Activity {
    private static final Set<INotifyListener> listeners = new CopyOnWriteArraySet<>();

    public interface INotifyListener {
        String parseMsgFromIntent(Intent intent);

        String getMsgSource();
    }

    public static void addNotifyListener(INotifyListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Hands the first payload a parser finds in the opening intent to onMessage (extras "body", "source"). */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (INotifyListener listener : listeners) {
            String msg = listener.parseMsgFromIntent(getIntent());
            if (msg != null) {
                onMessage(new Intent().putExtra("body", msg).putExtra("source", listener.getMsgSource()));
                break;
            }
        }
        finish();
    }

    public abstract void onMessage(Intent intent);
}
