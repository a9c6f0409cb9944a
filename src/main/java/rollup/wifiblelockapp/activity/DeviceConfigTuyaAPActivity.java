/*
 * Lets the user choose the Wi-Fi network and password that a device will be set up with, and
 * refuses 5 GHz networks. onCreate reads the incoming extras and wires the views. onStart and
 * onRestart fill the SSID from the phone's current connection and the saved password. The search
 * button is enabled only for a non-5 GHz network with a non-empty password. The scan buttons turn
 * Wi-Fi on, start a scan and show a waiting dialog with a 20-second timeout. A receiver then
 * filters and sorts the results into the list, and picking one refills the fields. The search
 * button saves the password and forwards everything to the next setup screen.
 */
package rollup.wifiblelockapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * 功能:wifi网络配置
 */

public class DeviceConfigTuyaAPActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String TAG = "DeviceConfigTuyaAPActivity";

    private Button backBtn = null;
    private TextView etSsid = null;
    private EditText etPassword = null;
    private TextView tv3;

    private TextView titleTv;
    /**
     * Value of the hotspotWifi extra that selects the QR title and the QR next screen; any other
     * value, including the default 0, leads to the select-AP screen.
     */
    private static final int REQ_CODE_QR = 1002;
    private Button upRouterBtn = null;
    private Button wifiSwitchBtn = null;
    private Button wifiPasswordBtn = null;
    private ImageView tipImage = null;
    private RelativeLayout frequencyRl = null;

    private String strSsid;
    private String strPassword;
    private String gw = null;//网关id
    private boolean gwTuyaDeviceNo = false;//有无网关标志
    /**
     * SSID currently shown in etSsid, set from the phone's connection in setWifiSearch or from a
     * list pick; setBtnSearchEnabled looks up its frequency.
     */
    private String wifiName = null;
    /**
     * Password stored through SpUtils under wifiName, or null when none is stored.
     */
    private String WiFiPassword = null;

    public Button btnSearch;
    /**
     * Passed from the incoming intent to the next screen unchanged.
     */
    private boolean networkBl = false;
    /**
     * Stops repeated taps from launching the next screen twice; it is set once and never reset,
     * since the activity finishes right after.
     */
    private volatile boolean isNetwor = false;
    private volatile boolean onfiringBt = false;

    private int hotspotWifi;

    private WifiManager mWifiManager;
    private LockDevice lockDevice;


    private LinearLayout btFastConnectionLt = null;

    private RelativeLayout wifiRl = null;
    private ListView listView = null;
    private Button inputWifiBtn = null;
    private WifiListAdapter wifiListAdapter;

    private TextView networkUnavailableTv = null;


    /**
     * At most one timer is pending, because setTimeoutTimer cancels any earlier one first.
     */
    private Timer timeoutTimer = null;
    /**
     * Filtered, sorted copy of the last scan, used by onItemClick for frequency lookups.
     */
    private List<ScanResult> mWifiList;
    /**
     * Keeps registration to once and tells onDestroy whether to unregister, since unregistering a
     * receiver that was never registered throws IllegalArgumentException.
     */
    private boolean wifiRecverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizes the layout when the keyboard opens so the fields stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_device_config_ap);

        hotspotWifi = getIntent().getIntExtra("hotspotWifi", 0);
        lockDevice = getIntent().getParcelableExtra("device");
        gw = getIntent().getStringExtra("gw");
        gwTuyaDeviceNo = getIntent().getBooleanExtra("gwTuyaDeviceNo", false);
        networkBl = getIntent().getBooleanExtra("networkBl", false);
        // initView runs after the extras are read because it checks hotspotWifi to pick the title.
        initView();
    }

    private void initView() {
        btnSearch = (Button) findViewById(R.id.btnSearch);
        backBtn = (Button) findViewById(R.id.btn_back);
        etSsid = (TextView) findViewById(R.id.et_ssid);
        etPassword = (EditText) findViewById(R.id.et_password);
        tv3 = (TextView) findViewById(R.id.tv_3);
        titleTv = (TextView) findViewById(R.id.tv_title);
        upRouterBtn = (Button) findViewById(R.id.btn_up_router);
        wifiSwitchBtn = (Button) findViewById(R.id.btn_wifi_switch);
        wifiPasswordBtn = (Button) findViewById(R.id.btn_wifi_password);
        tipImage = (ImageView) findViewById(R.id.image_tip);
        frequencyRl = (RelativeLayout) findViewById(R.id.rl_frequency);
        networkUnavailableTv = (TextView) findViewById(R.id.tv_network_unavailable);
        if (hotspotWifi == REQ_CODE_QR)
            titleTv.setText(getString(R.string.gw_network_mode_qr_code));

        wifiRl = (RelativeLayout) findViewById(R.id.rl_setwifi);
        listView = (ListView) findViewById(R.id.listeview);
        inputWifiBtn = (Button) findViewById(R.id.btn_input_wifi);

        btFastConnectionLt = (LinearLayout) findViewById(R.id.lt_bt_fast_connection);
        mWifiList = new ArrayList<>();
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);


        wifiListAdapter = new WifiListAdapter();
        listView.setAdapter(wifiListAdapter);

        listView.setOnItemClickListener(this);

        backBtn.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        tv3.setOnClickListener(this);
        upRouterBtn.setOnClickListener(this);
        tipImage.setOnClickListener(this);
        wifiPasswordBtn.setOnClickListener(this);
        wifiSwitchBtn.setOnClickListener(this);
        inputWifiBtn.setOnClickListener(this);
        frequencyRl.setOnClickListener(this);
        // Re-evaluates the search button after every edit of the password.
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (btnSearch != null) {
                    int length = s.length();
                    setBtnSearchEnabled(length);
                }
            }
        });
    }

    /**
     * Looks up wifiName's frequency in the latest scan results. For a non-5 GHz network with a
     * non-empty password it enables the button and hides the warning; otherwise it disables the
     * button and shows the warning only for 5 GHz. Example: 2437 MHz with 8 characters enables it;
     * 5180 MHz disables it and shows the warning. An unknown frequency of -1 counts as not 5 GHz.
     */
    private void setBtnSearchEnabled(int length) {
        if (mWifiManager != null) {
            List<ScanResult> results = mWifiManager.getScanResults();
            int freq = getWifiSignalStrength(wifiName, results);
            MyLog.e(TAG, " freq = " + freq + " length = " + length);
            if (!is5GHz(freq) && length > 0) {
                networkUnavailableTv.setVisibility(View.GONE);
                if (length >= 0) {
                    btnSearch.setEnabled(true);
                } else {
                    btnSearch.setEnabled(false);
                }
                MyLog.e(TAG, "2.4G");
            } else {

                if (is5GHz(freq)) {
                    networkUnavailableTv.setVisibility(View.VISIBLE);

                } else {
                    networkUnavailableTv.setVisibility(View.GONE);
                }
                btnSearch.setEnabled(false);
                MyLog.e(TAG, "5G");
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refills the fields each time the screen becomes visible, so a network changed in system
        // settings shows up on return.
        setWifiSearch();

    }

    private void setWifiSearch() {
        // The saved password is looked up under the current SSID, so a network entered before
        // comes prefilled.
        wifiName = this.getConnectWifiSsid();
        WiFiPassword = SpUtils.getWiFiName(this, wifiName);
        etSsid.setText(wifiName);
        if (WiFiPassword != null) {
            etPassword.setText(WiFiPassword);
        } else {
            etPassword.setText("");
        }
        // Evaluates the button with the length of the text just set.
        if (btnSearch != null && etPassword != null) {
            int len = etPassword.getText().length();
            setBtnSearchEnabled(len);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearch://密码框输入完成并且连接wifi成功 才可点击搜索
                strSsid = etSsid.getText().toString();
                strPassword = etPassword.getText().toString();
                // Saves the password under the SSID before leaving; setWifiSearch and onItemClick
                // read it back later.
                SpUtils.setWiFiName(this, strSsid, strPassword);
                if (!isNetwor) {
                    isNetwor = true;
                    Intent intent;
                    if (hotspotWifi == REQ_CODE_QR)
                        intent = new Intent(this, DeviceConfigTuyaQRActivity.class);
                    else
                        intent = new Intent(this, DeviceConfigTuyaSelectAPActivity.class);
                    // Forwards every incoming extra, plus the chosen SSID and password.
                    intent.putExtra("hotspotWifi", hotspotWifi);
                    intent.putExtra("strSsid", strSsid);
                    intent.putExtra("strPassword", strPassword);
                    intent.putExtra("device", lockDevice);
                    intent.putExtra("gw", gw);
                    intent.putExtra("gwTuyaDeviceNo", gwTuyaDeviceNo);
                    intent.putExtra("networkBl", networkBl);
                    startActivity(intent);

                    // Finishes so that going back from the next screen does not return here.
                    finish();
                } else {
                    MyLog.i(TAG, "已触发点击");
                }
                break;
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_input_wifi:
                setRefresh();
                break;
            case R.id.btn_up_router:
                Intent routerIntent = new Intent(this, DeviceRouterSettingsActivity.class);
                startActivity(routerIntent);
                break;

            case R.id.btn_wifi_password:
                // Compares the whole input type with the visible-password variation alone. The
                // else branch sets exactly that value, so the next tap matches it and hides the
                // text again.
                if (etPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {//明文
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    wifiPasswordBtn.setBackground(getResources().getDrawable(R.mipmap.eyes_closed));
                } else {
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    wifiPasswordBtn.setBackground(getResources().getDrawable(R.mipmap.eyes_open));
                }
                break;

            case R.id.btn_wifi_switch:
                onClickSetting();
                break;
            case R.id.rl_frequency:
                Intent frequencyIntent = new Intent(this, DeviceFrequencyActivity.class);
                startActivity(frequencyIntent);
                break;

        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // onStart follows onRestart and runs the same refill again.
        setWifiSearch();

    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so its task cannot show a dialog or toast after the activity is gone.
        setTimeoutTimerStop();
        if (wifiListAdapter != null) {
            wifiListAdapter.clear();
        }
        if (mWifiList != null) {
            mWifiList.clear();
        }
        if (wifiRecverRegistered) {
            unregisterReceiver(wifiRecver);
        }

        super.onDestroy();

    }


    /**
     * The timer and dialog start only while the activity is not finishing, but the scan and
     * receiver are set up either way. notifyDataSetChanged only redraws the current items; new
     * results arrive through the receiver.
     */
    private void setRefresh() {
        if (!isFinishing()) {
            setTimeoutTimer(20);
            showWaitingDialog();

        }
        searchWifi();
        if (wifiListAdapter != null) {
            wifiListAdapter.notifyDataSetChanged();
        }
        initBroadcastReceiver();
    }

    /**
     * Works like setRefresh but also swaps to the list panel through showWifiSelect.
     */
    private void onClickSetting() {
        showWifiSelect();
        if (wifiListAdapter != null) {
            wifiListAdapter.notifyDataSetChanged();
        }
        initBroadcastReceiver();
    }

    private void showWifiSelect() {
        if (!isFinishing()) {
            setTimeoutTimer(20);
            showWaitingDialog();

        }
        // Hides the input panel and shows the list panel; onItemClick swaps them back.
        btFastConnectionLt.setVisibility(View.GONE);
        wifiRl.setVisibility(View.VISIBLE);
        searchWifi();

    }

    /**
     * time is in seconds, so 20 gives 20000 ms. The task runs on the Timer thread, so the dialog
     * and toast go through runOnUiThread. If results arrive first, the receiver cancels the timer.
     */
    private void setTimeoutTimer(long time) {
        setTimeoutTimerStop();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissWaitingDialog();
                        showToast(DeviceConfigTuyaAPActivity.this, getString(R.string.wifi_scanned));

                    }
                });

            }
        }, time * 1000);
    }

    private void setTimeoutTimerStop() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    private void initBroadcastReceiver() {
        if (wifiRecverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Scan results arrive through wifiRecver, which rebuilds the list shown in listView. It is
        // registered once, on the first scan asked for, and unregistered in onDestroy.
        registerReceiver(wifiRecver, filter);
        wifiRecverRegistered = true;
    }

    /**
     * Turns Wi-Fi on if it is off, then starts a scan. The result of startScan is not checked, so
     * without a broadcast only the timeout closes the dialog.
     */
    private void searchWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        mWifiManager.startScan();
    }

    /**
     * Returns null when Wi-Fi is off or there is no connection info. Otherwise it strips the
     * surrounding quotes that getSSID adds, so "\"Home\"" becomes Home.
     */
    private String getConnectionSSID() {
        if (!mWifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        String ssid = wifiInfo.getSSID();
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Frequency in MHz of the current connection, or -1 when Wi-Fi is off or there is no info.
     */
    private int getConnectionFrequncy() {
        if (!mWifiManager.isWifiEnabled()) {
            return -1;
        }
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return -1;
        }
        return wifiInfo.getFrequency();
    }

    /**
     * Returns a frequency in MHz, not a signal level. It first checks whether ssid is the
     * connected network and uses that frequency, then falls back to the first scan entry with the
     * same SSID, and returns -1 if neither matches. Example: connected to Home at 2412 gives 2412
     * for Home; Office in the scan at 5745 gives 5745.
     */
    private int getWifiSignalStrength(String ssid, List<ScanResult> mWifiList) {
        MyLog.i(TAG, "ssid = " + ssid);
        int power = -1;
        if (ssid.equals(getConnectionSSID())) {
            power = getConnectionFrequncy();
        }
        if (power == -1) {
            // When an SSID appears on several bands, the first match in list order decides.
            for (ScanResult result : mWifiList) {
                if (ssid.equals(result.SSID)) {
                    power = result.frequency;
                    MyLog.i(TAG, "getWifiSignalStrength = freq = " + power);
                    break;
                }
            }
        }

        return power;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int potion, long l) {
        // A 5 GHz pick shows a toast and leaves the list open. Otherwise the fields are filled,
        // the button is set and the input panel comes back.
        ScanResult result = (ScanResult) adapterView.getItemAtPosition(potion);
        final String ssid = result.SSID;
        String capabilities = result.capabilities;
        MyLog.i(TAG, "ssid = " + ssid + " capabilities = " + capabilities);
        // Searches mWifiList, which already lacks 5 GHz entries, but the connected-network check
        // comes first, so a name shared with a 5 GHz connection is still refused here.
        int freq = getWifiSignalStrength(ssid, mWifiList);
        MyLog.e(TAG, "freq = " + freq);
        if (is5GHz(freq)) {
            showToast(DeviceConfigTuyaAPActivity.this, getString(R.string.not_support_5g));
        } else {
            wifiName = ssid;
            WiFiPassword = SpUtils.getWiFiName(this, wifiName);
            etSsid.setText(wifiName);
            if (WiFiPassword != null) {
                etPassword.setText(WiFiPassword);
            } else {
                etPassword.setText("");
            }
            // Sets the button from the password length alone, overriding what the watcher set,
            // since the frequency was just checked above.
            if (etPassword != null) {
                if (etPassword.getText().length() > 0) {
                    btnSearch.setEnabled(true);
                } else {
                    btnSearch.setEnabled(false);
                }
            }
            wifiRl.setVisibility(View.GONE);
            btFastConnectionLt.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 获取当前手机连接的wifi信息
     */
    private String getConnectWifiSsid() {
        // Strips every quote character from the SSID of the phone's current connection.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID().replace("\"", "").replace("\"", "");
    }


    /**
     * Open range in MHz: 5180 is true, 2437 false, and -1 false.
     */
    private boolean is5GHz(int freq) {
        return freq > 4900 && freq < 5900;
    }

    /**
     * Its contents are replaced wholesale by the receiver after each scan.
     */
    private class WifiListAdapter extends ArrayAdapter<ScanResult> {
        private LayoutInflater inflater;
        private int resource;

        public WifiListAdapter() {
            super(DeviceConfigTuyaAPActivity.this, R.layout.item_wifi_list);
            inflater = LayoutInflater.from(DeviceConfigTuyaAPActivity.this);
            resource = R.layout.item_wifi_list;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and inflates only when none is given.
            if (convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
            }

            ScanResult result = getItem(position);
            TextView ssid = (TextView) convertView.findViewById(R.id.wifi_name);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.wifi_signal);
            ssid.setText(result.SSID);
            // Maps the RSSI in dBm to a bucket from 0 to 4, which setImageLevel uses to pick the
            // drawable's level.
            int level = WifiManager.calculateSignalLevel(result.level, 5);
            MyLog.i("wifi", "SSID = " + result.SSID + "    level = " + level);
            // Shows the lock icon when the capabilities list WEP, PSK or EAP, and the open icon
            // otherwise.
            if (result.capabilities.contains("WEP") || result.capabilities.contains("PSK")
                    || result.capabilities.contains("EAP")) {
                imageView.setImageResource(R.drawable.wifi_signal_lock);
            } else {
                imageView.setImageResource(R.drawable.wifi_signal_open);
            }
            imageView.setImageLevel(level);
            return convertView;
        }
    }

    /**
     * Any broadcast stops the timeout and closes the waiting dialog before the results are
     * handled.
     */
    private BroadcastReceiver wifiRecver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MyLog.i(TAG, "action =  " + action);
            setTimeoutTimerStop();
            dismissWaitingDialog();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> results = mWifiManager.getScanResults();
                // Removes entries with blank SSIDs or a looked-up frequency in the 5 GHz range.
                // The i-- after a removal keeps the element shifted into index i from being
                // skipped. Example: [A at 2412, blank, B at 5180] leaves only A. Since lookup is
                // by name, a 2.4 GHz entry whose SSID first matches a 5 GHz entry is dropped too.
                for (int i = 0; i < results.size(); i++) {
                    String wifi_ssid = results.get(i).SSID.trim();
                    int freq = getWifiSignalStrength(wifi_ssid, results);
                    MyLog.i(TAG, "获取的WiFi信号强度： " + freq + " wifi名称：" + wifi_ssid);
                    if (wifi_ssid.equals(null) || wifi_ssid.trim().length() <= 0 || is5GHz(freq)) {
                        results.remove(i);
                        i--;
                    }
                }
                // Sorts by level in descending order, so the strongest signal comes first: -40 dBm
                // before -70.
                Collections.sort(results, new Comparator<ScanResult>() {
                    @Override
                    public int compare(ScanResult o1, ScanResult o2) {
                        return o2.level - o1.level;
                    }
                });
                MyLog.i(TAG, "wifi扫描到可用WiFi  " + results.size());
                // mWifiList and the adapter get the same filtered list, so onItemClick positions
                // and lookups agree.
                mWifiList.clear();
                mWifiList.addAll(results);
                wifiListAdapter.clear();
                wifiListAdapter.addAll(results);
            }
        }
    };

}
