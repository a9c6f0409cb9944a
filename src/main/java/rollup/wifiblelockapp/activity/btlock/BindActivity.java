/*
 * Binds a Bluetooth lock to the user's account, or renames a lock that is already bound, and can
 * then send Wi-Fi credentials to the lock over Bluetooth. A bind starts with a Bluetooth bind
 * command. The lock's reply carries its feature word, and then two server calls run: register,
 * then bind. The feature bits decide what comes next: Wi-Fi setup, the admin-password screen,
 * network configuration, or a plain finish. Worker threads and Timer callbacks report back only
 * through MyHadler, which runs each step on the main thread. Most steps read and write shared
 * fields such as feature, gw, keepBt and getLockWifi.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Display;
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

import androidx.appcompat.app.AlertDialog;

import com.tuya.sdk.os.TuyaOSDevice;
import com.tuya.smart.android.device.bean.UpgradeInfoBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IGetOtaInfoCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 蓝牙绑定接口和设置wifi
 */
public class BindActivity extends BlueBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Log tag shared by the activity and by MyHadler, which is static and cannot reach instance
	 * fields directly.
	 */
	private static final String TAG = BindActivity.class.getSimpleName();

	/**
	 * onActivityResult checks only these two request codes and ignores results for them;
	 * REQ_CODE_BL is not checked there.
	 */
	private static final int REQ_CODE_AP = 1000;
	private static final int REQ_CODE_EZ = 1001;

	private static final int REQ_CODE_BL = 1002;
	
	/**
	 * Handler message codes. The bind flow moves from one code to the next in MyHadler, so a new
	 * step needs a new code and a new case there. Value 6 is declared out of order below, and 19
	 * is not used.
	 */
	private static final int MSG_DEV_REGIST_SUC = 1;
	private static final int MSG_DEV_REGIST_FAIL = 2;
	private static final int MSG_DEV_BIND_SUC = 3;
	private static final int MSG_DEV_BIND_FAIL = 4;
	private static final int MSG_UNBIND_SUC = 5;
	private static final int MSG_MODIFY_SUC = 7;
	private static final int MSG_MODIFY_FAIL = 8;
	private static final int MSG_SHOW_SET_WIFI = 9;
	private static final int MSG_SEND_WIFI_CMD_SUC = 10;
	private static final int MSG_SEND_WIFI_CMD_FAIL = 11;
	private static final int MSG_WIFI_SUC = 12;
	private static final int MSG_WIFI_FAIL = 13;
	private static final int MSG_WIFI_FAIL_TIMEOUT = 14;  //设置wifi超时
	private static final int MSG_UPDATE_DEVICE_OK = 15;
	private static final int MSG_GET_VERSION_SUC = 16;
	private static final int MSG_GET_VERSION_FAIL = 17;
	private static final int MSG_GET_VERSION_TIMEOUT = 18;
	private static final int MSG_DEV_BIND_FAIL_HAS_BINEDE = 6;

	/**
	 * Codes for the networking-module version row and for the post-bind admin decision.
	 * MAG_SET_NOTICE_LOCK_ADMINISTRATORS is spelled as it stands and must match its case label.
	 */
	private static final int MSG_GET_PRIMARY_NETWORKING = 20;
	private static final int MAG_SET_NOTICE_LOCK_ADMINISTRATORS = 21;
	private static final int MSG_NEED_IT_ADMINISTRATORS = 22;

	/**
	 * Wi-Fi setup timeout in seconds. MSG_SEND_WIFI_CMD_SUC multiplies it by 1000, giving a 30000
	 * ms timer.
	 */
	private static final int WIFI_SET_TIME_OUT = 30;

	private RelativeLayout wifiRl = null;
	private ListView listView = null;

	private RelativeLayout gwLl = null;
	private TextView spinnerTv = null;
	private TextView backBgTv;
	private TextView verionTv = null;
	private RelativeLayout deviceAdditionalRl = null;
	private RelativeLayout deviceIdRl = null;
	private TextView tuyaDeviceIdTv = null;
	private RelativeLayout homeIdRl = null;
	private TextView tuyaHomeIdTv = null;
	private RelativeLayout valueRl = null;
	private TextView characteristicTv = null;

	private RelativeLayout networkingModuleRl = null;
	private TextView tuyaNetworkingModuleTv = null;
	private RelativeLayout uidRl = null;
	private TextView uidTv = null;

	private WifiListAdapter wifiListAdapter;
	private List<ScanResult> mWifiList;
	private WifiManager mWifiManager;

	private Button backBtn;
	private Button okBtn;
	private EditText nameET;
	private TextView idTV;
	private TextView titleTV;
	private LinearLayout llt1 = null;
	private RelativeLayout bindPicRl = null;  //绑定预览
	/**
	 * True when the screen was opened to rename a bound lock rather than bind a new one. This
	 * changes the layout, the meaning of the bind reply, and whether onDestroy clears the
	 * Bluetooth connection.
	 */
	private boolean isModify = false;
	private String name = "";
	private String pos = "";
	/**
	 * Gateway serial sent as "gateway" in the bind request and used to filter shared users. It is
	 * set only when the lock was found through a gateway.
	 */
	private String gw = null;
	private boolean resultBl;
	private MyHadler myHadler = null;
	/**
	 * Lock capability bits. This default stays in use unless the bind reply has at least five
	 * bytes, in which case handlerBackMsg overwrites it.
	 */
	private int feature = 0x0010;
	/**
	 * Wi-Fi security code picked from the tapped network's capabilities. It keeps its previous
	 * value when the capabilities string is empty.
	 */
	private String type = null;
	/**
	 * Holds the 30-second wait for the lock's Wi-Fi result. Any success, failure or destroy
	 * cancels it.
	 */
	private Timer wifiSetTimeoutTime = null;
	/**
	 * Holds the 15-second connect timeout when binding, or the 3-second version timeout when
	 * renaming. Only one of the two is ever created, depending on isModify.
	 */
	private Timer timeoutTimer = null;
	private LockDevice lockDevice;
	/**
	 * Cleared in onStop and set again in onStart, so Bluetooth replies that arrive while the
	 * screen is hidden are dropped by handlerBackMsg.
	 */
	private boolean receiveBlData = true;
	private boolean gwTuyaDeviceNo = false;
	private String gwAddr = null;
	/**
	 * True means Wi-Fi is being set up on its own after binding, so success ends the screen. The
	 * admin path sets it to false so that success moves on to the admin-password screen; it is
	 * volatile because a Timer thread reads the activity's state.
	 */
	private volatile boolean getLockWifi = true;   //是否在绑定时设置wifi

	/**
	 * Set when the flow hands the live Bluetooth link to the admin-password screen, so onDestroy
	 * skips clearing the connection.
	 */
	private boolean keepBt = false;  //不断开蓝牙

	/**
	 * Networking-module version with a "V" prefix. It is written from the OTA callback and read
	 * when MSG_GET_PRIMARY_NETWORKING is handled.
	 */
	private String currentVersion = null;

	private Dialog dialog = null;

	/**
	 * Users the gateway is shared with. The list is filled by getSharedUser, passed to the
	 * admin-password screen, and messaged by notifyShareUers.
	 */
	private ArrayList<String> gwShareUsers = null;

	/**
	 * Rebuilds the Wi-Fi list each time a scan finishes: networks with blank names are dropped,
	 * the rest are sorted strongest first, and the list and the adapter are refilled.
	 */
	private BroadcastReceiver wifiRecver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			MyLog.d(TAG, "action =  " + action);

			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

				List<ScanResult> scanResults = mWifiManager.getScanResults();

				// Removing an item moves the next one into index i, so i is stepped back to check
				// that slot again.
				for (int i = 0; i < scanResults.size(); i++) {
					String SSID = scanResults.get(i).SSID.trim();
					if (SSID.equals(null) || SSID.trim().length() <= 0) {
						scanResults.remove(i);
						i--;
					}
				}


				// Levels are RSSI values in dBm, so rhs minus lhs puts larger values first. For
				// example, -40 sorts before -70.
				Collections.sort(scanResults, new Comparator<ScanResult>() {

					@Override
					public int compare(ScanResult lhs, ScanResult rhs) {
						return rhs.level - lhs.level;
					}
				});

				MyLog.d(TAG, "wifi扫描到可用WiFi  " + scanResults.size());

				// mWifiList keeps its own copy so onItemClick can look up a frequency by SSID. The
				// adapter holds the displayed copy.
				mWifiList.clear();
				mWifiList.addAll(scanResults);

				wifiListAdapter.clear();
				wifiListAdapter.addAll(scanResults);

				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
		}
	};

	/**
	 * Builds lockDevice from the "device" extra and copies it into RunStatus.currentLock. In bind
	 * mode the token is the phone's IMEI; otherwise it is the device's stored token. A rename with
	 * a ready link asks the lock for its version under a 3-second timeout. A bind clears the link,
	 * connects, and shows a blocking dialog under a 15-second timeout that leads to
	 * BindTipsActivity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bind);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


		// Must be read before initView, which uses it to prefill the gateway and start loading
		// shared users.
		gwAddr = getIntent().getStringExtra("gwAddr");   //记录蓝牙是否是网关扫描出来的

		UserDevice device = getIntent().getParcelableExtra("device");
		boolean isBindMode = getIntent().getBooleanExtra("isBindMode", false);  //是否绑定模式
		resultBl = getIntent().getBooleanExtra("resultBl", false);
		isModify = getIntent().getBooleanExtra("isModify", false);
		lockDevice = new LockDevice();
		lockDevice.setDeviceAddr(device.getAddr());
		lockDevice.setFeature(device.getFeature());
		lockDevice.setDeviceName(device.getName());
		if (isBindMode) {   //绑定时用设备号作为token
			lockDevice.setUserIMEI(Utils.getImei());
		} else {  //修改时使用设备的token
			lockDevice.setUserIMEI(device.getToken());
		}

		RunStatus.currentLock.setDeviceAddr(lockDevice.getDeviceAddr());
		RunStatus.currentLock.setUserIMEI(lockDevice.getUserIMEI());
		RunStatus.currentLock.setFeature(lockDevice.getFeature());
		RunStatus.currentLock.setDeviceName(lockDevice.getDeviceName());
		// initView reads isModify and lockDevice, so both must already be set.
		initView();

		// The handler is created after initView. Calls to mySendMessage before this point are
		// silently dropped.
		myHadler = new MyHadler(this);

		mWifiList = new ArrayList<ScanResult>();
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

		// The receiver is registered here and unregistered in onDestroy, so the two calls stay
		// paired.
		initBroadcastReceiver();

		setNeedShowDisConnectToast(false);  //不显示蓝牙已断开提示


		if (isModify) {
			// Asks for the version only when the link can already send data. Otherwise it shows
			// the version saved by an earlier visit.
			if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
				pd.show();
				listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetVerion(lockDevice.getUserIMEI()));
				sendMessage();

				timeoutTimer = new Timer();
				// If the lock does not reply within 3 s, the timeout message shows the saved
				// version, so the screen never waits on the lock.
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mySendEmptyMessage(MSG_GET_VERSION_TIMEOUT);

						timeoutTimer = null;
					}
				}, 3000L);

			} else {
				updateVersion();  //显示已保存的版本号
			}

		} else {

			// Clears the previous Bluetooth session and the pending request before connecting, so
			// an old request frame is not sent to the new lock.
			instance.clear();
			listBytes = null;
			instance.connect(lockDevice.getDeviceAddr());
			showWaitingDialogCannotCancel(getString(R.string.lock_connecting));
			timeoutTimer = new Timer();
			// Cancelled by onServiceDiscover when the connection comes up. Otherwise after 15 s it
			// leaves for BindTipsActivity, passing gwAddr along. The Timer thread hops to the UI
			// thread before touching any views.
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					timeoutTimer = null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissWaitingDialog();
							BindActivity.this.showToast(BindActivity.this, BindActivity.this.getString(R.string.ble_connect_timeout));
							Intent intent = new Intent(BindActivity.this, BindTipsActivity.class);
							intent.putExtra("gwAddr", gwAddr);
							startActivity(intent);
							finish();
						}
					});
				}
			}, 15000L);

		}
	}

	/**
	 * Asks the OTA service for the firmware channels of a Tuya device. It keeps the current
	 * version of the last type-0 channel; for example, "1.0.3" becomes "V1.0.3". It then posts
	 * MSG_GET_PRIMARY_NETWORKING so the row is updated on the main thread. A null or empty id
	 * makes no request, and a failure is only logged.
	 */
	private void setQueryFirmwareInformation(String devId) {
		if (devId != null && devId.length() > 0) {


			TuyaOSDevice.newOTAInstance(devId).getOtaInfo(new IGetOtaInfoCallback() {
				@Override
				public void onSuccess(List<UpgradeInfoBean> bean) {

					String currentversion = null;
					for (int i = 0; bean != null && i < bean.size(); i++) {

						int type = bean.get(i).getType();
						MyLog.e(TAG, "固件通道类型 = " + type);
						if (0 == type) {
							MyLog.e(TAG, "固件通道描述 = " + bean.get(i).getTypeDesc());
							MyLog.e(TAG, "有无新版本 = " + bean.get(i).getUpgradeStatus());
							MyLog.e(TAG, "新版本使用的固件版本 = " + bean.get(i).getVersion());
							MyLog.e(TAG, "当前的固件版本 = " + bean.get(i).getCurrentVersion());
							MyLog.e(TAG, "设备类型 = " + bean.get(i).getDevType());
							MyLog.e(TAG, "是否需要更新 = " + bean.get(i).getUpgradeType());
							currentversion = bean.get(i).getCurrentVersion();
						}
					}
					if (currentversion != null) {
						currentVersion = "V" + currentversion;
						mySendEmptyMessage(MSG_GET_PRIMARY_NETWORKING);
					} else {
						currentVersion = null;
					}
				}

				@Override
				public void onFailure(String code, String error) {
					MyLog.e(TAG, "获取主联网模组版本号错误：code = " + code + " error = " + error);
				}
			});
		}
	}


	/**
	 * Service discovery means the connection succeeded, so the 15-second connect timer and the
	 * waiting dialog are cleared.
	 */
	@Override
	public void onServiceDiscover(BluetoothGatt gatt) {
		super.onServiceDiscover(gatt);
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		dismissWaitingDialog();
	}

	/**
	 * Finds all views and sets the layout for rename or bind. Rename shows the Tuya extras (uid,
	 * device id, home id and module version) only when the feature has the WBRU or T31 bit and a
	 * device id is known. Bind suggests a default name and can prefill a gateway.
	 */
	private void initView() {
		backBtn = (Button) findViewById(R.id.btn_back);
		okBtn = (Button) findViewById(R.id.btn_ok);
		idTV = (TextView) findViewById(R.id.tv_id);
		titleTV = (TextView) findViewById(R.id.tv_title);
		nameET = (EditText) findViewById(R.id.et_name);

		llt1 = (LinearLayout) findViewById(R.id.llt_1);

		wifiRl = (RelativeLayout) findViewById(R.id.rl_setwifi);
		listView = (ListView) findViewById(R.id.listeview);
		wifiRl.setVisibility(View.GONE);

		gwLl = (RelativeLayout) findViewById(R.id.ll_selet_gw);
		spinnerTv = (TextView) findViewById(R.id.tv_spinner);
		backBgTv = (TextView) findViewById(R.id.tv_back_bg);
		verionTv = (TextView) findViewById(R.id.tv_version);
		deviceAdditionalRl = (RelativeLayout) findViewById(R.id.rl_device_additional);  /**< 设备附加 */
		deviceIdRl = (RelativeLayout) findViewById(R.id.rl_device_id);  /**< 设备ID */
		homeIdRl = (RelativeLayout) findViewById(R.id.rl_home_id);  /**< 设备所属家庭ID */
		characteristicTv = (TextView) findViewById(R.id.tv_characteristic);  /**< 设备的特性值 */
		tuyaDeviceIdTv = (TextView) findViewById(R.id.tv_tuya_device_id);  /**< 设备ID */
		tuyaHomeIdTv = (TextView) findViewById(R.id.tv_tuya_home_id);  /**< 设备所属家庭ID */
		networkingModuleRl = (RelativeLayout) findViewById(R.id.rl_networking_module);  /**< 联网模组版本号 */
		tuyaNetworkingModuleTv = (TextView) findViewById(R.id.tv_tuya_networking_module);  /**< 联网模组版本号 */
		uidRl = (RelativeLayout) findViewById(R.id.rl_uid);  /**< uid */
		uidTv = (TextView) findViewById(R.id.tv_tuya_uid);  /**< uid */

		bindPicRl = (RelativeLayout) findViewById(R.id.rl_bind_pic);

		nameET.setFilters(new InputFilter[]{new Utils.EmojiInputFilter()});

		if (isModify) {
			gwLl.setVisibility(View.GONE);
			bindPicRl.setVisibility(View.GONE);
		} else {
			bindPicRl.setVisibility(View.VISIBLE);
			if (gwAddr != null && gwAddr.length() > 0) {  //网关扫描出来的直接绑定
				gwLl.setVisibility(View.VISIBLE);
				gwShareUsers = new ArrayList<>();

				gw = gwAddr;
				spinnerTv.setText(gw);  //选择网关
				// Runs only when a gateway found the lock, because shared users are filtered by
				// gw, and gwShareUsers must exist before the worker adds to it.
				getSharedUser();
			} else {
				gwLl.setVisibility(View.VISIBLE);
				spinnerTv.setText(getString(R.string.none));
			}
		}

		if (lockDevice != null) {
			idTV.setText(lockDevice.getDeviceAddr());
		}
		if (isModify) {
			titleTV.setText(getString(R.string.device_modify));

			// A lock whose master user is someone else is read-only. The name field is disabled
			// and the OK button is hidden.
			if (isSharedDev()) {  //修改蓝牙锁，不是自己主设备是分享设备
				nameET.setEnabled(false);
				nameET.setHint(lockDevice.getDeviceName());
				okBtn.setVisibility(View.GONE);
			}

			deviceAdditionalRl.setVisibility(View.VISIBLE);
			characteristicTv.setText(String.valueOf(lockDevice.getFeature()));
			String uid = String.valueOf(TuyaHomeSdk.getUserInstance().getUser().getUid());
			if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0 || (lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
				if (uid != null) {
					uidRl.setVisibility(View.VISIBLE);
					uidTv.setText(uid);
				}
				String tuyaDevId = getTuyaDevId(lockDevice.getDeviceAddr());
				String tuyaHomeId = getTuyaHomeId(lockDevice.getDeviceAddr());
				if (tuyaDevId != null) {
					deviceIdRl.setVisibility(View.VISIBLE);
					tuyaDeviceIdTv.setText(tuyaDevId);

					setQueryFirmwareInformation(tuyaDevId);
				} else {
					deviceIdRl.setVisibility(View.GONE);
					networkingModuleRl.setVisibility(View.GONE);
					uidRl.setVisibility(View.GONE);
				}
				if (tuyaHomeId != null) {
					homeIdRl.setVisibility(View.VISIBLE);
					tuyaHomeIdTv.setText(tuyaHomeId);
				} else {
					homeIdRl.setVisibility(View.GONE);
				}
			} else {
				deviceIdRl.setVisibility(View.GONE);
				homeIdRl.setVisibility(View.GONE);
				networkingModuleRl.setVisibility(View.GONE);
				uidRl.setVisibility(View.GONE);
			}
		} else {
			String lockName = "";
			if (lockDevice != null && lockDevice.getDeviceAddr().length() > 0) {
				// The default name is a prefix string plus the last four hex digits of the MAC.
				// For example, AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, giving the suffix "EEFF".
				// The code assumes the address has at least four characters once the colons are
				// removed.
				String lockMac = lockDevice.getDeviceAddr().replace(":", "");
				lockName = getString(R.string.hjjd_lock) + lockMac.substring(lockMac.length() - 4);

			}
			MyLog.i(TAG, "设备名：" + lockName);
			nameET.setHint(lockName);
			nameET.setFocusable(true);
			nameET.setFocusableInTouchMode(true);
			nameET.requestFocus();
		}

		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);

		wifiListAdapter = new WifiListAdapter();
		listView.setAdapter(wifiListAdapter);
		listView.setOnItemClickListener(this);
	}

	//锁图标尺寸处理(保证图片宽高一致)
	private void setImageLockBoundWH(ImageView imageView) {
		// The side is the smaller of the screen width and half the height, minus a third of that
		// value. On a 1080x1920 screen, minWH = 960 and chaWH = (960/6)*2 = 320, so the image is
		// 640x640.
		Display display = getWindowManager().getDefaultDisplay();
		// 创建一个点的对象
		Point size = new Point();
		display.getSize(size);     // 这里的display对象是用getDefaultDisplay方法获取的。
		int screenWidth = size.x;   // 获取屏幕的宽
		int screenHeight = size.y;  // 获取屏幕的高

		int minWH = (screenWidth >= (screenHeight / 2)) ? (screenHeight / 2) : screenWidth;
		int chaWH = (minWH / 6) * 2;
		int width = minWH - chaWH;
		int height = width;

		int topMargin = (screenHeight / 2) / 2;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		params.width = width;
		params.height = height;
		imageView.setLayoutParams(params);
	}


	/**
	 * Finds the first user device with the lock's address and reports it as shared when its master
	 * user id differs from the current user's id. If no device matches, it returns false.
	 */
	private boolean isSharedDev() {   //获取是否是分享设备
		boolean isShare = false;
		List<UserDevice> devices = RunStatus.userInfo.devices;
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getAddr().equals(lockDevice.getDeviceAddr())) {
				if (devices.get(i).getMasterUserId() != RunStatus.userInfo.id) {
					isShare = true;
				}
				break;
			}
		}

		return isShare;
	}

	/**
	 * When the activity is reused with resultBl true, the OK button, the name block and the
	 * gateway selector are hidden.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		resultBl = intent.getBooleanExtra("resultBl", false);
		if (resultBl) {   // 扫描绑定
			okBtn.setVisibility(View.GONE);
			llt1.setVisibility(View.GONE);
			gwLl.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancels both timers, clears pending handler messages so no step runs after destroy, and
	 * unregisters the Wi-Fi receiver. The Bluetooth link is cleared only for a bind that is not
	 * handing the link to the next screen through keepBt.
	 */
	@Override
	protected void onDestroy() {
		if (null != wifiSetTimeoutTime) {
			wifiSetTimeoutTime.cancel();
			wifiSetTimeoutTime = null;
		}

		if (wifiRecver != null) {
			unregisterReceiver(wifiRecver);  //停止接收wifi广播
		}

		if (!isModify && !keepBt) {
			instance.clear();
		}

		if (myHadler != null) {
			myHadler.removeCallbacksAndMessages(null);
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}

		if ((dialog != null) && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (gwShareUsers != null) {
			gwShareUsers.clear();
			gwShareUsers = null;
		}

		super.onDestroy();
	}

	/**
	 * Registers the lock with the server on a worker thread. A "success" status posts
	 * MSG_DEV_REGIST_SUC; a failure posts the server's code. A failure is sent only when a "code"
	 * field is present. An empty reply or bad JSON posts -2.
	 */
	private void registToServer() {
		new Thread() {
			public void run() {

				Message msg = new Message();
				Map<String, String> params = new HashMap<String, String>();
				params.put("device", lockDevice.getDeviceAddr());
				params.put("version", "1.6.7");
				params.put("type", "2");
				params.put("name", name);
				params.put("feature", "" + feature);
				String path = "/iot/device_register";

				String str = HttpsUtils.sendPostResquest(BindActivity.this, path, params, "UTF-8");
				MyLog.i(TAG, "DEVICE_REGISTER:" + str);

				if (str != null && str.length() > 0) {
					try {
						JSONObject object = new JSONObject(str);
						if (object.has("status")) {
							String status = object.getString("status");
							if ("success".equals(status)) {
								mySendEmptyMessage(MSG_DEV_REGIST_SUC);
							} else {
								if (object.has("code")) {
									// The code is read as a string and then parsed, so a
									// non-numeric code throws NumberFormatException, which this
									// catch does not handle.
									int code = Integer.valueOf(object.getString("code"));
									msg.what = MSG_DEV_REGIST_FAIL;
									msg.arg1 = code;
									mySendMessage(msg);
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();

						msg.what = MSG_DEV_REGIST_FAIL;
						msg.arg1 = -2;
						mySendMessage(msg);
					}
				} else {
					msg.what = MSG_DEV_REGIST_FAIL;
					msg.arg1 = -2;
					mySendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE_AP || requestCode == REQ_CODE_EZ) {
			MyLog.i(TAG, "REQ_CODE_AP=-1");
			MyLog.i(TAG, "REQ_CODE_EZ=-1");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Handles replies from the lock; the inherited data array holds the payload, and data[0] is
	 * the status. The reply type picks the branch: bind or rename result, the acknowledgement of
	 * the Wi-Fi command, the lock's final Wi-Fi result, or the firmware version.
	 */
	@Override
	public void handlerBackMsg() {
		super.handlerBackMsg();

		if (!receiveBlData) {   //不在前台接收蓝牙不处理返回消息
			return;
		}

		byte type = BlueProfileBackData.getInstance().getDataType();
		if (ConstantValue.FUNC_BIND == type) {
			MyLog.i(TAG, "绑定蓝牙锁 =" + data[0]);
			if (data.length > 0 && data[0] == 0x00) {

				if (!isModify) {  //绑定成功;

					if (data.length >= 5) {
						// The four bytes after the status are read as a big-endian feature word.
						// For example, 00 00 01 10 gives 0x110, which is 272.
						feature = ((data[1] & 0xFF) << 24) + ((data[2] & 0xFF) << 16) + ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
						MyLog.i(TAG, "feature=" + feature);
					}
					lockDevice.setFeature(feature);
					registToServer();
				} else {//修改名称成功
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (pd.isShowing()) {
								pd.dismiss();
							}
							showToast(BindActivity.this, getString(R.string.set_suc));
							finish();
						}
					});
				}
			} else {  //绑定失败
				if (!isModify) {    //绑定失败
					// A failed bind uses MSG_UNBIND_SUC, whose case shows the Bluetooth error text
					// for the status byte.
					Message msg = new Message();
					msg.what = MSG_UNBIND_SUC;
					msg.arg1 = data[0];
					mySendMessage(msg);
				} else {//修改名称失败
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (pd.isShowing()) {
								pd.dismiss();
							}
							showToast(BindActivity.this, getString(R.string.fail));
						}
					});
				}
			}
		} else if (ConstantValue.FUNC_UNBIND_LOCK == type) {// 不处理

		} else if (ConstantValue.FUNC_SET_WIFI == type) {    // 设置wifi返回结果
			MyLog.i(TAG, "wifi 设置命令发送返回");
			if (data[0] == 0) {
				mySendEmptyMessage(MSG_SEND_WIFI_CMD_SUC);  //命令发送成功

			} else {
				mySendEmptyMessage(MSG_SEND_WIFI_CMD_FAIL);  //命令发送失败
			}
		} else if (ConstantValue.FUNC_WIFI_SET_RESULT == type) {    // 设置wifi连接结果返回
			MyLog.i(TAG, "wifi 设置结果返回(0-成功，1-超时，2-未联网):" + data[0]);

			if (data[0] == 0) {
				mySendEmptyMessage(MSG_WIFI_SUC);  //wifi设置成功
			} else {
				Message msg = new Message();
				msg.what = MSG_WIFI_FAIL;
				msg.arg1 = data[0];
				mySendMessage(msg);
			}
		} else if (ConstantValue.FUNC_GET_VERSION == type) {    // 获取版本号
			MyLog.i(TAG, "获取版本号结果返回" + data[0]);

			if (data[0] == 0) {
				StringBuffer version = new StringBuffer();
				// The firmware version is at most ten ASCII bytes starting at index 1 and ends at
				// the first zero. For example, bytes 'V','1','.','2',0 give "V1.2". Byte 12 holds
				// the length of the module version, which starts at byte 13 and goes on a new
				// line.
				for (int i = 0; i < 10 && 1 + i < data.length; i++) {
					if (data[1 + i] == 0) {  //固件结束
						break;
					}
					version.append((char) data[1 + i]);
				}

				if (data.length > 12) {
					int len = data[12] & 0xFF;   //主联网模组的版本号长度
					if (len != 0) {
						version.append("\n");
						for (int i = 0; i < len && 13 + i < data.length; i++) {
							version.append((char) data[13 + i]);
						}
					}
				}
				MyLog.i(TAG, "获取到设备版本：" + version.toString());
				// The version is saved under the lock's token, so updateVersion can show it on
				// later visits without contacting the lock.
				SpUtils.setLockVersion(BindActivity.this, lockDevice.getUserIMEI(), version.toString());
				mySendEmptyMessage(MSG_GET_VERSION_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_GET_VERSION_FAIL;
				msg.arg1 = data[0];

				mySendMessage(msg);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * OK needs an internet connection. When renaming, a Tuya lock is renamed in the Tuya cloud
	 * first and the app server is updated only after that succeeds. Other locks go straight to the
	 * server. When binding, a blank name falls back to the hint, and the bind command carries the
	 * token and the current time in seconds.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_ok:
				if (Utils.IsHaveInternet(this)) {
					if (isModify) {
						pd.show();
						name = nameET.getText().toString();
						if (isTuyaDev()) {
							TuyaHomeSdk.newDeviceInstance(getTuyaDevId(lockDevice.getDeviceAddr()))
									.renameDevice(name, new IResultCallback() {
										@Override
										public void onError(String code, String error) {
											MyLog.e(TAG, "code = " + code + " error = " + error);
											// These two Tuya error codes reuse MSG_WIFI_FAIL for
											// display. 0xFF is shown as a Bluetooth error string,
											// and -2562 is shown as an app error string.
											if (code.equals("11002")) {
												Message msg = new Message();
												msg.what = MSG_WIFI_FAIL;
												msg.arg1 = 0xFF;
												mySendMessage(msg);
											} else if ("OVER_LENGTH".equals(code)) {
												Message msg = new Message();
												msg.what = MSG_WIFI_FAIL;
												msg.arg1 = -2562;
												mySendMessage(msg);
											} else {
												mySendEmptyMessage(MSG_MODIFY_FAIL);
											}
										}

										@Override
										public void onSuccess() {
											new Thread() {
												public void run() {
													modifyDeviceName();
												}
											}.start();
										}
									});
						} else {
							new Thread() {
								public void run() {
									modifyDeviceName();
								}
							}.start();
						}


					} else {

						String lockName = nameET.getHint().toString().trim();    //未输入时使用隐藏文本
						MyLog.i(TAG, "隐藏文本：" + lockName);
						name = nameET.getText().toString();
						MyLog.i(TAG, "锁名称：" + name);
						if (name.length() <= 0 || "".equals(name)) {
							name = lockName;
						}
						pos = "";   //不使用位置
						lockDevice.setDeviceName(name);
						lockDevice.setPosition(pos);

						listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentBindLock(lockDevice.getUserIMEI(), System.currentTimeMillis() / 1000));
						sendMessage();

						pd.show();
					}
				} else {
					showToast(BindActivity.this, getString(R.string.net_unavailable));
				}
				break;
		}
	}

	/**
	 * Runs on a worker thread. It posts the new name to the server and reports MSG_MODIFY_SUC, or
	 * MSG_MODIFY_FAIL with the server code or -2 for an empty reply, a missing status or bad JSON.
	 */
	private void modifyDeviceName() {
		Message msg = new Message();

		Map<String, String> params = new HashMap<String, String>();
		params.put("device", lockDevice.getDeviceAddr());
		params.put("type", "2");
		params.put("name", name);
		String path = "/iot/rename";

		String str = HttpsUtils.sendPostResquest(BindActivity.this, path, params, "UTF-8");
		MyLog.i(TAG, "PATH_DEVICE_RENAME:" + str);
		try {
			if (str != null && str.length() > 0) {
				JSONObject object = new JSONObject(str);
				if (object.has("status")) {
					String status = object.getString("status");
					if ("success".equals(status)) {
						mySendEmptyMessage(MSG_MODIFY_SUC);
					} else {
						int code = object.getInt("code");
						msg.what = MSG_MODIFY_FAIL;
						msg.arg1 = code;
						mySendMessage(msg);
						MyLog.e(TAG, "修改名称失败，错误码：" + code);
					}
				} else {
					msg.what = MSG_MODIFY_FAIL;
					msg.arg1 = -2;
					mySendMessage(msg);
				}
			} else {
				msg.what = MSG_MODIFY_FAIL;
				msg.arg1 = -2;
				mySendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msg.what = MSG_MODIFY_FAIL;
			msg.arg1 = -2;
			mySendMessage(msg);
		}
	}

	/**
	 * Returns the current network's SSID without the surrounding quotes; for example, "\"Home\""
	 * becomes "Home". It returns null when Wi-Fi is off or no connection info is available.
	 */
	private String getConnectionSSID() {
		if (!mWifiManager.isWifiEnabled()) {
			return null;
		}

		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		if (wifiInfo == null)
			return null;

		String ssid = wifiInfo.getSSID();
		if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2)
			return ssid.substring(1, ssid.length() - 1);
		else {
			return ssid;
		}
	}

	/**
	 * Returns the current connection's frequency in MHz, or -1 when Wi-Fi is off or no connection
	 * info is available. Callers treat -1 as "not known".
	 */
	private int getConnectionFrequncy() {
		if (!mWifiManager.isWifiEnabled()) {
			return -1;
		}

		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		if (wifiInfo == null)
			return -1;

		return wifiInfo.getFrequency();
	}

	/**
	 * Turns Wi-Fi on if needed before scanning. Results arrive later through wifiRecver.
	 */
	private void searchWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}

		mWifiManager.startScan();
	}

	/**
	 * Only scan-result broadcasts are received, so wifiRecver needs no other actions.
	 */
	private void initBroadcastReceiver() {
		/**
		 * Filter for wifi scan result
		 */
		IntentFilter scanResultFilter = new IntentFilter();
		scanResultFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(wifiRecver, scanResultFilter);
	}

	/**
	 * Picks the security type from the network's capabilities: WPA gives "3", WEP gives "2", and
	 * anything else gives "1". It then asks for the password. On confirm, the frequency comes from
	 * the live connection if this is the joined network, otherwise from the scan list. A 5 GHz
	 * network is refused; otherwise the Wi-Fi command is sent and the list is hidden.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ScanResult result = (ScanResult) parent.getItemAtPosition(position);

		String ssid = result.SSID;
		String capabilities = result.capabilities;

		if (!TextUtils.isEmpty(capabilities)) {
			if (capabilities.contains("WPA") || capabilities.contains("wpa")) {
				type = "3";
			} else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
				type = "2";
			} else {
				type = "1";
			}
		}

		final EditText editText = new EditText(this);

		new AlertDialog.Builder(this).setTitle(R.string.input_wifi_psd).setIcon(android.R.drawable.ic_dialog_info)
				.setView(editText).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyLog.d(TAG, "SSID = " + ssid + "  type = " + type);

				int frq;
				String ssid_current = getConnectionSSID();
				if (ssid.equals(ssid_current)) { // 当选择的AP是当前连接AP
					frq = getConnectionFrequncy();
				} else {
					frq = -1;
				}
				// Networks not found in mWifiList keep -1, which is_5GHz treats as not 5 GHz, so
				// the command is still sent.
				if (frq == -1) {  // 未取到频率时从扫描结果中查找
					for (ScanResult resu : mWifiList) {
						if (ssid.equals(resu.SSID)) {
							frq = resu.frequency;
							break;
						}
					}
				}
				if (is5GHz(frq)) {
					showToast(BindActivity.this, getString(R.string.not_support_5g));
				} else {
					MyLog.i(TAG, "设置wifif账号");
					listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetWifi(lockDevice.getUserIMEI(), ssid, editText.getText().toString()));
					sendMessage();
					pd.show();
					wifiRl.setVisibility(View.GONE);
				}
			}
		}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * The functional class of listview item
	 */
	private class WifiListAdapter extends ArrayAdapter<ScanResult> {
		/**
		 * Shows one row per scan result with the SSID and a signal icon. WEP, PSK or EAP in the
		 * capabilities selects the locked icon. calculateSignalLevel with 5 levels gives 0 to 4,
		 * which sets the icon's image level.
		 */
		private LayoutInflater inflater;
		private int resource = R.layout.item_wifi_list;

		public WifiListAdapter() {
			super(BindActivity.this, R.layout.item_wifi_list);
			inflater = LayoutInflater.from(BindActivity.this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses convertView when the list passes one and inflates a new row only when it is
			// null.
			if (convertView == null) {
				view = inflater.inflate(resource, parent, false);
			}
			ScanResult item = getItem(position);
			TextView wifiName = (TextView) view.findViewById(R.id.wifi_name);
			ImageView wifiSignal = (ImageView) view.findViewById(R.id.wifi_signal);
			wifiName.setText(item.SSID);
			int level = 0;
			level = WifiManager.calculateSignalLevel(item.level, 5);
			MyLog.d("wifi", "SSID = " + item.SSID + "    level = " + level);
			if (item.capabilities.contains("WEP") || item.capabilities.contains("PSK") || item.capabilities.contains("EAP")) {// 加密
				wifiSignal.setImageResource(R.drawable.wifi_signal_lock);
			} else {// 未加密
				wifiSignal.setImageResource(R.drawable.wifi_signal_open);
			}
			wifiSignal.setImageLevel(level);
			return view;
		}

	}

	/**
	 * A lock counts as a Tuya device only when the feature has the WBRU or T31 bit and the Tuya
	 * list maps its address to a non-empty device id.
	 */
	private boolean isTuyaDev() {  //是否是涂鸦设备
		boolean isTuyaDev = false;
		if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0 || (lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {  //是涂鸦设备
			isTuyaDev = (getTuyaDevId(lockDevice.getDeviceAddr()) != null) && (getTuyaDevId(lockDevice.getDeviceAddr()).length() > 0);
		}
		return isTuyaDev;
	}

	/**
	 * Looks the address up by serial number in the user's Tuya device list and returns the first
	 * match's device id. It returns null when nothing matches or the list is null.
	 */
	private String getTuyaDevId(String addr) {
		String tuyaDevId = null;
		for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
			if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(addr)) {
				tuyaDevId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;  //涂鸦设备Id
				break;
			}
		}
		return tuyaDevId;
	}

	/**
	 * Does not stop at the first match, so if several entries share a serial number, the last
	 * one's home id is returned. It returns null when nothing matches.
	 */
	private String getTuyaHomeId(String addr) {
		String tuyaHomeId = null;
		for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
			if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(addr)) {
				tuyaHomeId = String.valueOf(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId);  //涂鸦家庭Id
			}
		}
		return tuyaHomeId;
	}

	/**
	 * Both send helpers drop the message when the handler is null, so worker threads can post
	 * without checking it.
	 */
	private void mySendMessage(Message message) {
		if (myHadler != null) {
			myHadler.sendMessage(message);
		}
	}

	private void mySendEmptyMessage(int message) {
		if (myHadler != null) {
			myHadler.sendEmptyMessage(message);
		}
	}

	/**
	 * Static, holding the activity only through a WeakReference, so queued messages do not keep a
	 * destroyed activity reachable. Messages that arrive after the activity is gone are ignored.
	 */
	private static class MyHadler extends Handler {
		WeakReference<BindActivity> wf = null;

		public MyHadler(BindActivity activity) {
			this.wf = new WeakReference<BindActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (wf.get() == null) {
				return;
			}
			switch (msg.what) {
				// Second server step: binds the registered lock to this user's token with
				// force=true, and adds the gateway when one is known. Success, or code 14, posts
				// MSG_DEV_BIND_SUC; other codes post MSG_DEV_BIND_FAIL. An empty reply, a missing
				// status or bad JSON posts -2.
				case MSG_DEV_REGIST_SUC:
					new Thread() {
						public void run() {

							Message msg = new Message();
							Map<String, String> params = new HashMap<String, String>();
							params.put("device", wf.get().lockDevice.getDeviceAddr());
							params.put("token", wf.get().lockDevice.getUserIMEI());
							params.put("force", "true");

							if (wf.get().gw != null && wf.get().gw.length() > 0) {
								params.put("gateway", wf.get().gw);
							}

							String path = "/iot/bind";

							String str = HttpsUtils.sendPostResquest(wf.get(), path, params, "UTF-8");
							MyLog.i(TAG, "PATH_BIND_DEVIC res = " + str);

							if (str != null && str.length() > 0) {

								try {
									JSONObject object = new JSONObject(str);

									if (object.has("status")) {
										String status = object.getString("status");

										if ("success".equals(status)) {

											wf.get().mySendEmptyMessage(MSG_DEV_BIND_SUC);
										} else {
											int code = object.getInt("code");
											if (code == 14) { //设备已经收藏了
												wf.get().mySendEmptyMessage(MSG_DEV_BIND_SUC);
											} else {

												msg.what = MSG_DEV_BIND_FAIL;
												msg.arg1 = code;
												wf.get().mySendMessage(msg);
											}
										}
									} else {
										msg.what = MSG_DEV_BIND_FAIL;
										msg.arg1 = -2;
										wf.get().mySendMessage(msg);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									msg.what = MSG_DEV_BIND_FAIL;
									msg.arg1 = -2;
									wf.get().mySendMessage(msg);
								}
							} else {

								msg.what = MSG_DEV_BIND_FAIL;
								msg.arg1 = -2;
								wf.get().mySendMessage(msg);
							}
						}
					}

							.start();
					break;
				case MSG_DEV_BIND_FAIL:
				case MSG_DEV_REGIST_FAIL:
					if (wf.get().pd.isShowing()) {
						wf.get().pd.dismiss();
					}

					// Only positive server codes show an error and go to BindTipsActivity. The
					// local -2 only dismisses the progress dialog, so the user stays on this
					// screen.
					if (msg.arg1 > 0) {
						wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));

						Intent intent = new Intent(wf.get(), BindTipsActivity.class);
						intent.putExtra("gwAddr", wf.get().gwAddr);   //传递蓝牙是哪个网关扫描出来的数据
						wf.get().startActivity(intent);
						wf.get().finish();
					}

					break;
				case MSG_DEV_BIND_SUC:

					// Runs on a worker thread because these calls do network work. Shared users
					// are notified only for gateway binds. The device list and heartbeat are
					// refreshed before the admin decision, which is posted back to this handler.
					new Thread() {
						@Override
						public void run() {
							super.run();
							if (wf.get().gw != null && wf.get().gw.length() > 0) {
								wf.get().notifyShareUers();
							}

							HttpsUtils.updateRunStatusUserInfoDevices(wf.get());

							MqttManager.getInstance().getHeart();  //绑定成功后刷新心跳
							MyHadler.this.sendEmptyMessage(MAG_SET_NOTICE_LOCK_ADMINISTRATORS);  //是否需要设置门锁

						}
					}.start();
					break;
				case MSG_NEED_IT_ADMINISTRATORS: {
					if (wf.get().pd.isShowing()) {
						wf.get().pd.dismiss();
					}
					// Passes the lock, the shared users, the gateway and the feature word to the
					// admin-password screen. keepBt is already true on this path, so onDestroy
					// leaves the link open for that screen.
					Intent intent = new Intent(wf.get(), BindAdminPasswordActivity.class);
					intent.putExtra("lockDevice", wf.get().lockDevice);
					intent.putExtra("gwShareUsers", wf.get().gwShareUsers);
					intent.putExtra("gw", wf.get().gw);
					intent.putExtra("feature", wf.get().feature);
					wf.get().startActivity(intent);
					wf.get().finish();
					break;
				}
				case MSG_UNBIND_SUC:   //绑定失败
					if (wf.get().pd.isShowing()) {
						wf.get().pd.dismiss();
					}
					wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
					break;
				case MSG_MODIFY_FAIL:   //修改失败或已绑定

					if (wf.get().pd.isShowing()) {
						wf.get().pd.dismiss();
					}
					// An arg1 of 0 closes the dialog without a toast. Server codes and -2 show the
					// HTTP error text.
					if (msg.arg1 != 0) {
						wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
					}

					break;
				case MSG_MODIFY_SUC:
					if (wf.get().pd.isShowing()) {
						wf.get().pd.dismiss();
					}
					// Updates the cached device list in place so other screens show the new name
					// without a refresh.
					for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
						if (RunStatus.userInfo.devices.get(i).getAddr().equals(wf.get().lockDevice.getDeviceAddr())) {
							RunStatus.userInfo.devices.get(i).setName(wf.get().name);
						}
					}
					wf.get().finish();
					break;
				case MSG_SHOW_SET_WIFI:  //显示设置wifi界面
					wf.get().wifiRl.setVisibility(View.VISIBLE);
					wf.get().okBtn.setVisibility(View.GONE);
					wf.get().backBgTv.setText(R.string.jump);
					wf.get().backBgTv.setBackgroundColor(Color.TRANSPARENT);
					wf.get().searchWifi();
					break;
				case MSG_SEND_WIFI_CMD_SUC:   //wifi 设置命令发送成功
					if (wf.get().wifiSetTimeoutTime != null) {
						wf.get().wifiSetTimeoutTime.cancel(); //取消上次的超时计时
					}

					// Cancelling before rescheduling keeps a single 30-second wait even if the
					// command acknowledgement arrives twice.
					wf.get().wifiSetTimeoutTime = new Timer();
					wf.get().wifiSetTimeoutTime.schedule(new TimerTask() {

						@Override
						public void run() {
							MyHadler.this.sendEmptyMessage(MSG_WIFI_FAIL_TIMEOUT);
							wf.get().wifiSetTimeoutTime = null;
						}
					}, WIFI_SET_TIME_OUT * 1000L);
					break;

				case MSG_SEND_WIFI_CMD_FAIL: //wifi 设置命令发送失败
					if (wf.get().pd.isShowing()) {
						wf.get().pd.dismiss();
					}

					wf.get().showToast(wf.get(), wf.get().getString(R.string.fail));
					break;

				case MSG_WIFI_SUC:  //wifi设置成功
					if (wf.get().wifiSetTimeoutTime != null) {
						wf.get().wifiSetTimeoutTime.cancel();
						wf.get().wifiSetTimeoutTime = null;
					}

					// getLockWifi true means Wi-Fi was set up on its own after binding, so the
					// screen closes. False means the admin path, so it goes on to the password
					// screen.
					if (wf.get().getLockWifi) {

						if (wf.get().pd.isShowing()) {
							wf.get().pd.dismiss();
						}
						wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
						wf.get().finish();
					} else {
						sendEmptyMessage(MSG_NEED_IT_ADMINISTRATORS);
					}
					break;
				case MSG_WIFI_FAIL:
					if (wf.get().wifiSetTimeoutTime != null) {
						wf.get().wifiSetTimeoutTime.cancel();
						wf.get().wifiSetTimeoutTime = null;
					}
					if (wf.get().pd.isShowing()) {
						wf.get().pd.dismiss();
					}
					
					// The rename path posts -2562 and it is shown as an app error. All other
					// values are the lock's status bytes and are shown as Bluetooth errors.
					if (-2562 == msg.arg1) {  //名称过长
						wf.get().showToast(wf.get(),ErrorCode.getAppErrorString(wf.get(), msg.arg1));
					} else {
						wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
					}

					break;
				case MSG_WIFI_FAIL_TIMEOUT:
					if (wf.get().pd.isShowing()) {
						wf.get().pd.dismiss();
					}

					wf.get().showToast(wf.get(), wf.get().getString(R.string.time_out));
					break;

				case MSG_UPDATE_DEVICE_OK:
					wf.get().setResult(RESULT_OK);
					// Binding is complete, so RESULT_OK is set first. A Wi-Fi lock goes to Wi-Fi
					// setup. A Tuya lock with the direct-configuring bit opens
					// BindNetworkActivity, passing the lock and gateway. Any other lock shows a
					// success toast and closes.
					if ((wf.get().feature & ConstantValue.FEATURE_WIFI) != 0 && wf.get().getLockWifi) {
						this.sendEmptyMessage(MSG_SHOW_SET_WIFI);
					} else {
						if (((wf.get().feature & ConstantValue.FEATURE_TUYA_WBRU) != 0) || ((wf.get().feature & ConstantValue.FEATURE_TUYA_T31) != 0)) {
							if (wf.get().pd.isShowing()) {
								wf.get().pd.dismiss();
							}

							if ((wf.get().feature & ConstantValue.FEATURE_DIRECTLY_CONFIGURING) != 0) {

								Intent intent = new Intent(wf.get(), BindNetworkActivity.class);
								intent.putExtra("lockDevice", wf.get().lockDevice);
								intent.putExtra("gw", wf.get().gw);

								wf.get().startActivity(intent);
								wf.get().finish();
							} else {

								wf.get().showToast(wf.get(), wf.get().getString(R.string.bind_lock_suc));
								wf.get().finish();
							}
						} else {
							wf.get().showToast(wf.get(), wf.get().getString(R.string.bind_lock_suc));
							wf.get().finish();
						}
					}
					break;
				case MSG_GET_VERSION_SUC:   //获取版本号忽略错误，不显示信息
				case MSG_GET_VERSION_FAIL:
					// Version success and failure cancel the 3-second timer, then continue into
					// the timeout case below, which also dismisses the dialog and shows the saved
					// version.
					if (wf.get().timeoutTimer != null) {
						wf.get().timeoutTimer.cancel();
						wf.get().timeoutTimer = null;
					}
					if (wf.get().pd.isShowing()) {
						wf.get().pd.dismiss();
					}
					wf.get().updateVersion();
				case MSG_GET_VERSION_TIMEOUT:
					if (wf.get().pd.isShowing()) {
						wf.get().pd.dismiss();
					}
					wf.get().updateVersion();
					break;
				case MSG_GET_PRIMARY_NETWORKING:
					MyLog.e(TAG, "currentVersion = " + wf.get().currentVersion);
					if (wf.get().currentVersion != null) {
						wf.get().networkingModuleRl.setVisibility(View.VISIBLE);
						wf.get().tuyaNetworkingModuleTv.setText(wf.get().currentVersion);
					} else {
						wf.get().networkingModuleRl.setVisibility(View.GONE);
					}
					break;

				case MAG_SET_NOTICE_LOCK_ADMINISTRATORS:
					// Decides what follows a bind. L10_MV locks and locks without the
					// local-password bit end at MSG_UPDATE_DEVICE_OK, and the link is dropped.
					// Locks with that bit keep the link. If they also support Wi-Fi, setup comes
					// first with getLockWifi false; otherwise they go straight to the
					// admin-password screen.
					if ((wf.get().feature & ConstantValue.FEATURE_L10_MV) != 0) {
						MyLog.e(TAG, "没有管理员密码FEATURE_L10_MV");
						wf.get().keepBt = false;
						sendEmptyMessage(MSG_UPDATE_DEVICE_OK);  //该版本锁不需设置管理员密码
					} else {

						if ((wf.get().feature & ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK) != 0) {  //feature bit4=1 true，    0 false

							MyLog.e(TAG, "有管理员密码");
							wf.get().keepBt = true;  //不断开蓝牙，可以继续设置

							if ((wf.get().feature & ConstantValue.FEATURE_WIFI) != 0) {  //支持wifi锁
								wf.get().getLockWifi = false; //绑定时直接设置wifi
								sendEmptyMessage(MSG_SHOW_SET_WIFI);
							} else {
								sendEmptyMessage(MSG_NEED_IT_ADMINISTRATORS);
							}
						} else {
							MyLog.e(TAG, "没有管理员密码");
							wf.get().keepBt = false;

							sendEmptyMessage(MSG_UPDATE_DEVICE_OK); //没有管理员密码直接绑定成功
						}
					}
					break;
			}
		}
	}

	/**
	 * Frequencies are in MHz. For example, 5180 counts as 5 GHz, while 2437 and -1 do not.
	 */
	private boolean is5GHz(int freq) {
		return freq > 4900 && freq < 5900;
	}

	/**
	 * Shown when the connection fails. Any dialog already open is closed first so only one stays
	 * up, and this one can't be dismissed by tapping outside or by pressing back.
	 */
	private void showNewShareDialog() {  //故障弹窗

		if ((dialog != null) && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = DialogUtils.get1ButtonDialog(BindActivity.this, getString(R.string.tip), getString(R.string.ble_connect_fall_tips), getString(R.string.known), null);
		if (!dialog.isShowing()) {
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
	}

	/**
	 * Sends each shared user an MQTT update naming the gateway, so they see the newly bound lock.
	 * A null or empty list sends nothing.
	 */
	private void notifyShareUers() {  //通知设备共享用户
		for (int i = 0; gwShareUsers != null && i < gwShareUsers.size(); i++) {
			MqttManager.getInstance().noticfication(MqttUtils.getAppUpdateData(gwShareUsers.get(i)), MqttUtils.getContentAppUpdateData(gw));
		}
	}

	/**
	 * Resumes handling Bluetooth replies and registers the connection-failure callback every time
	 * the screen becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		receiveBlData = true;  //恢复前台接收蓝牙数据
		instance.setOnConnectionFailed(new BluetoothLeClass.OnConnectionFailed() {
			@Override
			public void OnConnectionFailed() {
				MyLog.e(TAG, "触发蓝牙连接处理133错误,弹出需要关闭蓝牙重新启动");
				showNewShareDialog();
			}
		});
	}

	/**
	 * Fetches the share list on a worker thread and adds the "user" of each entry whose "sn"
	 * equals gw to gwShareUsers. A server error code, an empty reply or bad JSON posts
	 * MSG_MODIFY_FAIL, which only closes the dialog and shows an error.
	 */
	private void getSharedUser() {  //获取当前网关的共享设备

		Map<String, String> params = new HashMap<String, String>();
		params.put("type", String.valueOf(true));

		new Thread() {
			@Override
			public void run() {
				super.run();
				String str = HttpsUtils.sendPostResquest(BindActivity.this, "/iot/share_devicelist", params, "UTF-8");
				MyLog.i(TAG, "str-->" + str);

				if (str != null && str.length() > 0) {
					try {
						JSONObject object = new JSONObject(str);
						if ("success".equals(object.getString("status"))) {
							JSONArray jsonArray = object.getJSONArray("deivcelist");
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject temp = jsonArray.getJSONObject(i);
									if (temp.has("sn") && (temp.getString("sn").equals(gw))) {   //根据sn 号获取设备
										ArrayList<String> users = gwShareUsers;
										if (temp.has("user") && users != null) {
											users.add(temp.getString("user"));
										}
									}
								}
								MyLog.i(TAG, "获取分享设备列表为：deivceList=" + jsonArray);
							} else {
								MyLog.i(TAG, "获取分享设备列表为空：deivceList=" + jsonArray);
							}
						} else {
							if (object.has("code")) {
								int code = Integer.valueOf(object.getString("code"));

								Message msg = new Message();
								msg.what = MSG_MODIFY_FAIL;
								msg.arg1 = code;
								mySendMessage(msg);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();

						Message msg = new Message();
						msg.what = MSG_MODIFY_FAIL;
						msg.arg1 = -2;
						mySendMessage(msg);
					}
				} else {

					Message msg = new Message();
					msg.what = MSG_MODIFY_FAIL;
					msg.arg1 = -2;
					mySendMessage(msg);
					MyLog.i(TAG, "获取分享设备列表失败：res=" + str);
				}
			}
		}.start();
	}

	/**
	 * Pairs with onStart. Replies that arrive while the screen is hidden are ignored rather than
	 * acted on.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		receiveBlData = false;  //后台不接受蓝牙数据
	}

	/**
	 * Reads the version saved under the lock's token. The version label is shown when one exists
	 * and hidden otherwise.
	 */
	private void updateVersion() {
		String version = SpUtils.getLockVersion(BindActivity.this, lockDevice.getUserIMEI());
		if (version != null) {

			verionTv.setText(getString(R.string.dev_verson) + ":" + version);
			verionTv.setVisibility(View.VISIBLE);
		} else {
			verionTv.setVisibility(View.GONE);
		}
	}

}
