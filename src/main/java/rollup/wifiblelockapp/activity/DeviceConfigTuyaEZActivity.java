/*
 * Lets the user confirm the Wi-Fi network the phone is on and type its password before device
 * network setup continues. onStart and onRestart read the connected SSID, prefill a password saved
 * for it through SpUtils, and then re-check the search button. The button is enabled only when the
 * password is non-empty and the network's frequency is outside the 5 GHz range. That frequency
 * comes from the live connection or from the last scan results. Pressing search saves the pair,
 * forwards it with the extras received at creation to DeviceGwSearchModeActivity, and closes this
 * screen.
 */
package rollup.wifiblelockapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

public class DeviceConfigTuyaEZActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "DeviceConfigTuyaEZActivity";
    public Button btnSearch;
    /*
     *控件
     */

    private Button     backBtn   = null;
    private TextView   etSsid    = null;
    private EditText   etPassword= null;
    private TextView   tv3       = null;
    private Button     upRouterBtn   = null;
    private Button     wifiSwitchBtn   = null;
    private Button     wifiPasswordBtn   = null;
    private ImageView  tipImage = null;
    private RelativeLayout frequencyRl = null;
    private TextView networkUnavailableTv = null;


    /**
     * Holds an intent extra read once in onCreate and passed unchanged to the next screen. The
     * same holds for lockDevice, gw, gwTuyaDeviceNo and networkBl.
     */
    private int hotspotWifi = 0;

    private LockDevice lockDevice;

    private WifiManager mWifiManager;

    private String gw = null;      //网关

    private boolean gwTuyaDeviceNo = false;   //网关类型
    /**
     * Set by setWifiSearch. The password watcher and setBtnSearchEnabled read it to find the
     * frequency.
     */
    private String wifiName = null;
    private String WiFiPassword = null;
    private boolean networkBl = false;

    /**
     * Set on the first search tap and never cleared here, so repeated taps before finish() takes
     * effect start only one next screen.
     */
    private volatile boolean Is_Networ = false;     //防抖屏蔽

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_device_config_tuya_ez);

        hotspotWifi = getIntent().getIntExtra("hotspotWifi",0);
        lockDevice = getIntent().getParcelableExtra("device");
        gw = getIntent().getStringExtra("gw");
        gwTuyaDeviceNo = getIntent().getBooleanExtra("gwTuyaDeviceNo",false);
        networkBl = getIntent().getBooleanExtra("networkBl", false);
        initView();
    }

    private void initView() {
        btnSearch = (Button) findViewById(R.id.btnSearch);
        backBtn = (Button) findViewById(R.id.btn_back);
        etSsid = (TextView) findViewById(R.id.et_ssid);
        etPassword = (EditText) findViewById(R.id.et_password);
        tv3 = (TextView) findViewById(R.id.tv_3);
        upRouterBtn = findViewById(R.id.btn_up_router);
        wifiSwitchBtn = findViewById(R.id.btn_wifi_switch);
        wifiPasswordBtn = findViewById(R.id.btn_wifi_password);
        tipImage = findViewById(R.id.image_tip);
        frequencyRl = findViewById(R.id.rl_frequency);
        networkUnavailableTv = findViewById(R.id.tv_network_unavailable);

        mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        backBtn.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        tv3.setOnClickListener(this);
        upRouterBtn.setOnClickListener(this);
        tipImage.setOnClickListener(this);
        wifiPasswordBtn.setOnClickListener(this);
        wifiSwitchBtn.setOnClickListener(this);
        frequencyRl.setOnClickListener(this);

        // Each password edit re-checks the button, including the edit made by setText in
        // setWifiSearch.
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
                    setBtnSearchEnabled(s.length());
                }
            }
        });
    }

    /**
     * Enables search only for a known non-5 GHz frequency, or an unknown one (-1), with length >
     * 0. For example, 2437 with 8 characters enables it and hides the warning. 5745 shows the
     * warning and disables it. -1 with 0 characters hides the warning and disables it.
     */
    private void setBtnSearchEnabled(int length) {
        if (mWifiManager != null) {
            int freq = getWifiSignalStrength(wifiName, mWifiManager.getScanResults());
            MyLog.e(TAG, " freq = " + freq + " length = " + length);
            if (!is5GHz(freq) && length > 0) {
                networkUnavailableTv.setVisibility(View.GONE);
                // With length already above zero, this branch always enables the button.
                if (length >= 0) {
                    btnSearch.setEnabled(true);
                } else {
                    btnSearch.setEnabled(false);
                }
                MyLog.e(TAG, "2.4G");
            } else {
                // The warning appears only for a 5 GHz band. An empty password on another band
                // just disables the button.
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

    /**
     * Despite its name, returns a frequency in MHz, or -1 when none is found. The live connection
     * is used if its SSID matches. Otherwise the first scan result with an equal SSID is used.
     */
    private int getWifiSignalStrength(String ssid, List<ScanResult> results) {
        MyLog.e(TAG, "ssid = " + ssid);
        int freq = -1;
        // Calling equals on ssid requires it to be non-null. setWifiSearch assigns it before any
        // path that reaches here.
        if (ssid.equals(getConnectionSSID())) {
            freq = getConnectionFrequncy();
        }
        // Also covers a matching connection that reported -1, since the scan list is then tried.
        if (freq == -1) {
            for (ScanResult result : results) {
                if (ssid.equals(result.SSID)) {
                    freq = result.frequency;
                    MyLog.e(TAG, "getWifiSignalStrength = freq = " + freq);
                    break;
                }
            }
        }
        return freq;
    }


    /**
     * Returns null when Wi-Fi is off or there is no connection info. The SSID is reported wrapped
     * in quotes, so they are stripped to compare with plain names.
     */
    private String getConnectionSSID() {
        if (!mWifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        if (connectionInfo == null) {
            return null;
        }
        String connectedSSID = connectionInfo.getSSID();
        if (connectedSSID.startsWith("\"") && connectedSSID.endsWith("\"")
                && connectedSSID.length() >= 2) {
            // Removes only the outer pair, so "\"Home\"" becomes Home.
            connectedSSID = connectedSSID.substring(1, connectedSSID.length() - 1);
        }
        return connectedSSID;
    }

    /**
     * Mirrors getConnectionSSID's guards and returns -1 for the same cases. getWifiSignalStrength
     * treats that as not found.
     */
    private int getConnectionFrequncy() {
        if (!mWifiManager.isWifiEnabled()) {
            return -1;
        }
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        if (connectionInfo == null) {
            return -1;
        }
        return connectionInfo.getFrequency();
    }

    /**
     * wifiName is assigned before setText on the password field, because that setText fires the
     * watcher, which reads wifiName.
     */
    private void setWifiSearch() {
        /*
         *Wi-Fi查找
         */

        wifiName = getConnectWifiSsid();
        // Looks up the password previously stored for this SSID. A null result clears the field.
        WiFiPassword = SpUtils.getWiFiName(this, wifiName);
        this.etSsid.setText(wifiName);
        if (WiFiPassword != null) {
            etPassword.setText(WiFiPassword);
        } else {
            etPassword.setText("");
        }

        // Runs the check explicitly as well, so the button state is right even when setText
        // produced no change.
        if (btnSearch != null && etPassword != null) {
            setBtnSearchEnabled(etPassword.getText().length());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes on each return to the screen, since the user may have switched networks in
        // system settings meanwhile.
        setWifiSearch();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        setWifiSearch();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSearch:
                String strSsid = etSsid.getText().toString();
                String strPassword = etPassword.getText().toString();
                // Credentials are saved on every tap, even when the guard below blocks a second
                // launch.
                SpUtils.setWiFiName(this, strSsid, strPassword);
                if (!Is_Networ) {
                    Is_Networ = true;
                    // The next screen gets the SSID and password as shown on screen plus every
                    // extra this activity received.
                    Intent intent = new Intent(this, DeviceGwSearchModeActivity.class);
                    intent.putExtra("hotspotWifi", hotspotWifi);
                    intent.putExtra("strSsid", strSsid);
                    intent.putExtra("strPassword", strPassword);
                    intent.putExtra("device", lockDevice);
                    intent.putExtra("gw", gw);
                    intent.putExtra("gwTuyaDeviceNo", gwTuyaDeviceNo);
                    intent.putExtra("networkBl", networkBl);
                    startActivity(intent);
                    // Finishing removes this screen, so back from the next one does not return
                    // here.
                    finish();
                }
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_up_router:
                startActivity(new Intent(this, DeviceRouterSettingsActivity.class));
                break;
            case R.id.btn_wifi_switch:
                onClickSetting();
                break;
            case R.id.btn_wifi_password:
                // Toggles between two raw input-type values, showing the closed-eye icon with one
                // and the open-eye icon with the other.
                if (etPassword.getInputType() == 0x00000090) {
                    etPassword.setInputType(0x00000081);
                    wifiPasswordBtn.setBackground(getResources().getDrawable(R.mipmap.eyes_closed));
                } else {
                    etPassword.setInputType(0x00000090);
                    wifiPasswordBtn.setBackground(getResources().getDrawable(R.mipmap.eyes_open));
                }
                break;
            case R.id.rl_frequency:
                startActivity(new Intent(this, DeviceFrequencyActivity.class));
                break;
            default:
                break;
        }
    }

    private void onClickSetting(){
        // Opens the system Wi-Fi settings only if some activity can handle the intent. The else
        // branch repeats the same check.
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Intent intent1 = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            if (intent1.resolveActivity(getPackageManager()) != null) {
                startActivity(intent1);
            }
        }
    }

    /**
     * Removes every quote character, not only the outer pair, so a name containing quotes differs
     * from getConnectionSSID's result.
     */
    private String getConnectWifiSsid(){
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String wifiId = wifiInfo.getSSID();
        return wifiId.replace("\"","").replace("\"","");
    }

    /**
     * Bounds are exclusive. For example, 5180 gives true, while 2412 and -1 give false.
     */
    private boolean is5GHz(int freq) {
        return freq > 4900 && freq < 5900;
    }
}
