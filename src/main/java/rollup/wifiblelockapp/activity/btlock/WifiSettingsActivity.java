/*
 * Lets the user choose a Wi-Fi network for the lock and sends that network's SSID and password to
 * the lock over Bluetooth. onCreate starts a scan and shows a waiting dialog. The scan-results
 * receiver drops blank SSIDs, sorts the rest by signal strength, fills both mWifiList and the
 * adapter, and closes the dialog. Tapping a network asks for a password, refuses 5 GHz networks,
 * and sends the set-Wi-Fi frame. handlerBackMsg forwards the lock's replies as messages to
 * MyHadler, which keeps a 30-second timer running between the lock's acknowledgement and its final
 * connection result.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

public class WifiSettingsActivity extends BlueBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "WifiSettingsActivity";
    private Button backBtn = null;
    private ListView listView = null;
    private WifiListAdapter wifiListAdapter;
    private List<ScanResult> mWifiList;
    private WifiManager mWifiManager;
    /**
     * Security code set on item click: "3" when capabilities mention WPA, "2" for WEP, "1"
     * otherwise. In the code shown it is only logged.
     */
    private String type = null;
    private LockDevice lockDevice;
    private MyHadler myHadler = null;
    /**
     * MyHadler message codes: 1 and 2 follow the lock's reply to the send command, 3 and 4 carry
     * its final connection result, and 5 is the local timeout.
     */
    private static final int MSG_SEND_WIFI_CMD_SUC = 1;
    private static final int MSG_SEND_WIFI_CMD_FAIL = 2;
    private static final int MSG_WIFI_SUC = 3;
    private static final int MSG_WIFI_FAIL = 4;
    private static final int MSG_WIFI_FAIL_TIME_OUT = 5;
    /**
     * In seconds; it is multiplied by 1000 for Timer.schedule, giving 30000 ms.
     */
    private static final int WIFI_SET_TIME_OUT = 30;
    private Timer wifiSetTimeoutTime = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_settings);
        lockDevice = getIntent().getParcelableExtra("device");
        initView();
        // The no-argument Handler constructor binds to the looper of the creating thread, which is
        // the main thread in onCreate, so replies forwarded from handlerBackMsg are handled on the
        // UI thread.
        myHadler = new MyHadler(this);
        mWifiList = new ArrayList<>();
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        initBroadcastReceiver();
        searchWifi();
        // The waiting dialog stays up until the first scan-results broadcast arrives, or until
        // onDestroy dismisses it.
        showWaitingDialog();
    }

    @Override
    protected void onDestroy() {
        dismissWaitingDialog();
        // Cancelling the timer and clearing queued messages keeps a pending timeout or reply from
        // reaching the handler after the screen closes.
        if (wifiSetTimeoutTime != null) {
            wifiSetTimeoutTime.cancel();
            wifiSetTimeoutTime = null;
        }
        if (myHadler != null) {
            myHadler.removeCallbacksAndMessages(null);
        }
        // wifiRecver is set in its field initializer and registered in onCreate, so this call
        // balances that registration.
        if (wifiRecver != null) {
            unregisterReceiver(wifiRecver);
        }
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    private void initView() {
        backBtn = findViewById(R.id.btn_back);
        listView = (ListView) findViewById(R.id.listeview);
        backBtn.setOnClickListener(this);
        wifiListAdapter = new WifiListAdapter();
        listView.setAdapter(wifiListAdapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Returns the connected network's SSID with surrounding quotes removed, or null when Wi-Fi is
     * off or no connection info is returned. Android quotes UTF-8 SSIDs, so a reported "Home" in
     * quotes becomes Home, which matches the unquoted ScanResult.SSID compared against it in
     * onItemClick.
     */
    private String getConnectionSSID() {
        if (!mWifiManager.isWifiEnabled()) return null;
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null) return null;

        String SSID = info.getSSID();
        if (SSID.startsWith("\"") && SSID.endsWith("\"") && SSID.length() >= 2)
            SSID = SSID.substring(1, SSID.length() - 1);

        return SSID;
    }

    /**
     * Returns -1 when Wi-Fi is off or no info is available. onItemClick uses the same -1 to mean
     * unknown and then falls back to the scan list.
     */
    private int getConnectionFrequncy() {
        if (!mWifiManager.isWifiEnabled()) return -1;
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null) return -1;

        return info.getFrequency();
    }

    /**
     * Turns Wi-Fi on if it is off, then starts a scan. Results arrive later, through
     * SCAN_RESULTS_AVAILABLE_ACTION, in wifiRecver.
     */
    private void searchWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        mWifiManager.startScan();
    }

    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiRecver, filter);
    }


    private BroadcastReceiver wifiRecver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MyLog.d(TAG, "action =  " + action);
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> scanResults = mWifiManager.getScanResults();

                // After removing index i, decrementing i makes the loop re-check the entry that
                // shifted into slot i. For example, with blank SSIDs at indexes 2 and 3, removing
                // 2 moves the second one to 2; without i-- it would be skipped.
                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult scanResult = scanResults.get(i);
                    String SSID = scanResult.SSID.trim();
                    if (SSID.equals(null) || SSID.trim().length() <= 0) {
                        scanResults.remove(i);
                        i--;
                    }
                }

                // level is an RSSI in dBm, so o2.level - o1.level puts stronger signals first; -40
                // sorts ahead of -70.
                Collections.sort(scanResults, new Comparator<ScanResult>() {
                    public int compare(ScanResult o1, ScanResult o2) {
                        return o2.level - o1.level;
                    }
                });

                MyLog.d(TAG, "wifi扫描到可用WiFi  " + scanResults.size());
                // mWifiList is kept beside the adapter because onItemClick's OK handler searches
                // it for a frequency. Both are replaced on every scan broadcast.
                mWifiList.clear();
                mWifiList.addAll(scanResults);
                wifiListAdapter.clear();
                wifiListAdapter.addAll(scanResults);
                dismissWaitingDialog();
            }
        }
    };

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // Two reply types are handled: FUNC_SET_WIFI acknowledges the command, and
        // FUNC_WIFI_SET_RESULT reports the lock's connection outcome. Both are passed to the
        // handler instead of touching views here.
        byte type = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SET_WIFI == type) {
            MyLog.i(TAG, "wifi 设置命令发送返回");
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_SEND_WIFI_CMD_SUC);
            } else {
                mySendEmptyMessage(MSG_SEND_WIFI_CMD_FAIL);
            }

        } else if (ConstantValue.FUNC_WIFI_SET_RESULT == type) {
            MyLog.i(TAG, "wifi 设置结果返回(0-成功，1-超时，2-未联网):" + data[0]);
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_WIFI_SUC);
            } else {
                Message msg = new Message();
                msg.what = MSG_WIFI_FAIL;
                // The nonzero result byte travels in arg1 so MyHadler can turn it into an error
                // text through ErrorCode.
                msg.arg1 = data[0];
                mySendMessage(msg);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is an ArrayAdapter<ScanResult>, so the item at the tapped position is the
        // ScanResult shown in that row.
        ScanResult scanResult = (ScanResult) parent.getItemAtPosition(position);
        final String ssid = scanResult.SSID;
        String capabilities = scanResult.capabilities;
        // WPA is tested before WEP, so a capabilities string that mentions both yields "3".
        if (!TextUtils.isEmpty(capabilities)) {
            if (capabilities.contains("WPA") || capabilities.contains("wpa")) {
                type = "3";
            } else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
                type = "2";
            } else {
                type = "1";
            }
        }

        // A new EditText is made for each tap; the OK listener captures it and reads the typed
        // password only when OK is pressed.
        final EditText editText = new EditText(this);

        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);

        inputDialog.setTitle(R.string.input_wifi_psd)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyLog.d(TAG, "SSID = " + ssid + "  type = " + type);

                        // The frequency comes first from the live connection when its SSID
                        // matches, then from the scan list. If the SSID is in neither, it stays
                        // -1, which is_5GHz does not treat as 5 GHz, so the request is still sent.
                        int frequency = -1;

                        if (ssid.equals(getConnectionSSID())) {
                            frequency = getConnectionFrequncy();
                        }

                        // not connected to this network: take the frequency from the scan results
                        if (frequency == -1) {
                            for (ScanResult result : mWifiList) {
                                if (ssid.equals(result.SSID)) {
                                    frequency = result.frequency;
                                    break;
                                }
                            }
                        }
                        // For example, 5180 MHz lies inside (4900, 5900) and is refused with a
                        // toast, while 2437 MHz goes on to be sent.
                        if (is5GHz(frequency)) {
                            showToast(WifiSettingsActivity.this, getString(R.string.not_support_5g));
                        } else {
                            // The lock's user IMEI, the SSID and the typed password go into one
                            // set-Wi-Fi frame. The progress dialog then waits for the replies that
                            // handlerBackMsg forwards.
                            listBytes = BlueProfile.getInstance().requestData(
                                    BlueProfile.getInstance().contentSetWifi(lockDevice.getUserIMEI(),
                                            ssid, editText.getText().toString()));
                            sendMessage();
                            pd.show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * Both helpers do nothing when myHadler is null.
     */
    private void mySendMessage(Message msg) {
        if (myHadler != null) {
            myHadler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHadler != null) {
            myHadler.sendEmptyMessage(what);
        }
    }

    /**
     * Holds the activity through a WeakReference so queued or delayed messages do not keep a
     * finished activity alive; handleMessage returns early once it has been collected.
     */
    private static class MyHadler extends Handler {
        WeakReference<WifiSettingsActivity> wf = null;

        public MyHadler(WifiSettingsActivity activity) {
            wf = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wf.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_WIFI_FAIL:
                    // The failure and success branches cancel the pending timer so a late timeout
                    // toast does not follow the real result.
                    if (wf.get().wifiSetTimeoutTime != null) {
                        wf.get().wifiSetTimeoutTime.cancel();
                        wf.get().wifiSetTimeoutTime = null;
                    }
                    wf.get().pd.dismiss();
                    wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    break;
                case MSG_WIFI_FAIL_TIME_OUT:
                    wf.get().pd.dismiss();
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.time_out));
                    break;
                // The acknowledgement starts the 30-second window for the final result. Any
                // earlier timer is cancelled first so only one timeout can fire.
                case MSG_SEND_WIFI_CMD_SUC:
                    if (wf.get().wifiSetTimeoutTime != null) {
                        wf.get().wifiSetTimeoutTime.cancel();
                    }
                    wf.get().wifiSetTimeoutTime = new Timer();
                    wf.get().wifiSetTimeoutTime.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // A TimerTask runs on the Timer's own thread, so posting
                            // MSG_WIFI_FAIL_TIME_OUT moves the timeout back onto the handler's
                            // thread before the dialog and toast are touched.
                            sendEmptyMessage(MSG_WIFI_FAIL_TIME_OUT);
                            wf.get().wifiSetTimeoutTime = null;
                        }
                    }, WIFI_SET_TIME_OUT * 1000);
                    break;
                case MSG_SEND_WIFI_CMD_FAIL:
                    wf.get().dismissWaitingDialog();
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.fail));
                    break;
                case MSG_WIFI_SUC:
                    if (wf.get().wifiSetTimeoutTime != null) {
                        wf.get().wifiSetTimeoutTime.cancel();
                        wf.get().wifiSetTimeoutTime = null;
                    }
                    if (wf.get().pd.isShowing()) {
                        wf.get().pd.dismiss();
                    }
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
                    wf.get().finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each row shows the SSID and a signal icon, locked or open, whose drawable level follows the
     * signal strength.
     */
    private class WifiListAdapter extends ArrayAdapter<ScanResult> {

        private LayoutInflater inflater = LayoutInflater.from(WifiSettingsActivity.this);
        private int resource = R.layout.item_wifi_list;

        public WifiListAdapter() {
            super(WifiSettingsActivity.this, R.layout.item_wifi_list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row view handed back by the ListView is reused, and a new one is inflated only
            // when none is offered.
            if (convertView == null)
                convertView = inflater.inflate(resource, parent, false);

            ScanResult result = getItem(position);
            TextView textView = (TextView) convertView.findViewById(R.id.wifi_name);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.wifi_signal);

            textView.setText(result.SSID);
            // Maps the RSSI onto 5 levels, 0 to 4. setImageLevel below then selects the matching
            // state of the signal drawable.
            int level = WifiManager.calculateSignalLevel(result.level, 5);
            MyLog.d("wifi", "SSID = " + result.SSID + "    level = " + level);
            // Any capabilities string containing WEP, PSK or EAP gets the locked icon; anything
            // else gets the open icon.
            if (result.capabilities.contains("WEP") ||
                    result.capabilities.contains("PSK") ||
                    result.capabilities.contains("EAP")) {
                imageView.setImageResource(R.drawable.wifi_signal_lock);
            } else {
                imageView.setImageResource(R.drawable.wifi_signal_open);
            }

            imageView.setImageLevel(level);
            return convertView;
        }
    }

    private void finishActivityOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void blClosed() {
        super.blClosed();
        finishActivityOnUiThread();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        finishActivityOnUiThread();
    }

    /**
     * Treats frequencies strictly between 4900 and 5900 MHz as 5 GHz. onItemClick refuses networks
     * in this range.
     */
    private boolean is5GHz(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }
}
