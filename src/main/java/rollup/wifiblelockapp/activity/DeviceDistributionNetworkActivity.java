/*
 * Walks a lock or gateway through Wi-Fi setup. The user picks a network and password, and the
 * screen gets a Tuya home and an activation token. It then asks the Tuya camera activator for a
 * QR-code URL and sends that URL to the lock over Bluetooth, together with the device's
 * getUserIMEI value. The lock's reply arrives in handlerBackMsg. Most outcomes from SDK callbacks,
 * HTTP threads, the timeout Timer and Bluetooth are posted as what-codes to MyHadler, which does
 * the UI work on the main thread and, on success, passes the collected state to
 * DeviceGwSearchModeActivity. Volatile flags and counters carry state between these asynchronous
 * steps, RunStatus.currentHomeId holds the chosen home globally, and a scan receiver fills a list
 * that leaves out blank and 5 GHz networks.
 */
package rollup.wifiblelockapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaCameraDevActivator;
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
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
 * 蓝牙连接
 * 设备配网界面
 */

public class DeviceDistributionNetworkActivity extends BlueBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = DeviceDistributionNetworkActivity.class.getSimpleName();
	/**
	 * What-codes handled by MyHadler. Code on SDK callbacks, worker threads and the timeout Timer
	 * posts these instead of touching views directly.
	 */
	private static final int MSG_TUYA_DEVICE_CONFIG_SUC = 1;//设备配网成功
	private static final int MSG_TUYA_DEVICE_CONFIG_FAIL = 2;//二维码生成失败
	private static final int MSG_SHOW_NETWORK_BL_OFF = 3;
	private static final int MSG_NOTIFICATION_FAIL = 4;//配网失败
	private static final int MSG_TUYA_GET_GATEWAY_BINDING = 5;//获取网关绑定状态
	private static final int MSG_GET_EMPTY_TUYA = 6;//解绑
	private static final int MSG_GET_VERSION_TIMEOUT = 7;//设置超时
	private static final int MSG_SUC_SHARE_USER_LIST = 9;

	private Button backBtn = null;
	private TextView etSsid = null;//账号
	private EditText etPassword = null;//密码
	private Button upRouterBtn = null;
	private Button wifiSwitchBtn = null; //切换WiFi按钮
	private Button wifiPasswordBtn = null; //WiFi密码显示与隐藏按钮
	private ImageView tipImage = null;
	private RelativeLayout frequencyRl = null;
	private RelativeLayout wifiRl = null;
	private ListView listView = null;
	private Button inputWifiBtn = null;
	private LinearLayout btFastConnectionLt = null;
	public Button btnSearch = null;
	/**
	 * strSsid and strPassword are captured when the search button is pressed; they are what the
	 * activator and the next screen receive. wifiName and WiFiPassword only track what the form
	 * currently shows.
	 */
	private String strSsid = null;
	private String strPassword = null;
	private String wifiName = null;
	private String WiFiPassword = null;
	private WifiManager mWifiManager;
	private List<ScanResult> mWifiList;
	private WifiListAdapter wifiListAdapter;
	/**
	 * Gateway address from the launching intent. When non-empty, the home lookup, the cloud clean
	 * and the share-user fetch use it instead of the lock's own address.
	 */
	private String gw = null;
	private MyHadler myHadler = null;
	private String qrcodeUrl = null;
	private boolean isMode = true;
	/**
	 * Set true when this screen created a new home and false when an existing gateway home is
	 * reused. Forwarded to DeviceGwSearchModeActivity.
	 */
	private boolean gwTuyaDeviceNo = false;
	/**
	 * Intent flag. When true, the screen reuses the home recorded for this device instead of
	 * creating one, and a successful setup also resets the device's stored Tuya binding on the
	 * server.
	 */
	private boolean networkBl = false;
	private Dialog dialog = null;
	/**
	 * Latched on the first successful setup, so a second success message cannot open the next
	 * screen twice.
	 */
	private volatile boolean isNetwor = false;
	private LockDevice lockDevice;
	private final int hotspotWifi = 1003;
	/**
	 * True while a home created by this screen exists. backPressed dismisses that home, and both
	 * dismiss callbacks reset the flag.
	 */
	private volatile boolean familyBl = false;
	/**
	 * Activation token from getActivatorToken, forwarded to the next screen.
	 */
	private String mTokerQR;
	private boolean startByBind = false;
	private ITuyaCameraDevActivator mTuyaActivator;
	/**
	 * Set once the device's Tuya extra info has been cleared on the server. backPressed then
	 * clears Bluetooth, notifies share users and returns to the main screen.
	 */
	private boolean isEmptyTuYaDeviceId = false;
	/**
	 * The four extras written here are the keys onCreate reads back, so renaming one means
	 * changing both places.
	 */
	public static void startThisActivity(Activity activity, LockDevice lockDevice, String gw, boolean networkBl, boolean startByBind) {
		Intent intent = new Intent(activity, DeviceDistributionNetworkActivity.class);
		intent.putExtra("device", lockDevice);
		intent.putExtra("gw", gw);
		intent.putExtra("networkBl", networkBl);
		intent.putExtra("startByBind", startByBind);
		activity.startActivity(intent);
	}

	private TextView titleTv;
	/**
	 * Accounts the device is shared with. getIsGwOrLockShare fills it and MSG_SUC_SHARE_USER_LIST
	 * notifies each entry over MQTT.
	 */
	private ArrayList<String> shareUsers = null;
	private TextView tv3;
	/**
	 * The single pending timeout. setTimeoutTimer cancels any earlier one before scheduling a new
	 * one.
	 */
	private Timer timeoutTimer = null;
	/**
	 * Becomes true when the search button is pressed. Only then does a Bluetooth disconnect raise
	 * the rewiring dialog.
	 */
	private volatile boolean onfiringBt = false;
	private TextView networkUnavailableTv = null;
	/**
	 * Set when the user confirms the cloud-clean dialog, so MSG_GET_EMPTY_TUYA knows to close the
	 * waiting dialog and toast success.
	 */
	private volatile boolean isShowTuYa = false;
	/**
	 * Failure counter shared by MSG_NOTIFICATION_FAIL and the setup timeout. The third failure
	 * shows the help dialog instead of a toast.
	 */
	private int countTime = 0;
	/**
	 * Tells the timeout handler whether the pending timer belongs to a Wi-Fi scan (true) or to a
	 * setup attempt (false).
	 */
	private volatile boolean isWifiList = false;
	/**
	 * Tracks registration so the scan receiver is registered once and unregistered only when
	 * registered. Unregistering an unknown receiver throws IllegalArgumentException.
	 */
	private boolean wifiRecverRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_device_distribution_network);
		lockDevice = getIntent().getParcelableExtra("device");
		networkBl = getIntent().getBooleanExtra("networkBl", false);
		gw = getIntent().getStringExtra("gw");
		startByBind = getIntent().getBooleanExtra("startByBind", false);
		// Created on the main thread, so every message this handler receives is processed there.
		myHadler = new MyHadler(this);
		initView();
		setNeedShowDisConnectToast(false);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		btnSearch = (Button) findViewById(R.id.btnSearch);
		backBtn = (Button) findViewById(R.id.btn_back);
		etSsid = (TextView) findViewById(R.id.et_ssid);
		etPassword = (EditText) findViewById(R.id.et_password);
		tv3 = findViewById(R.id.tv_3);
		titleTv = findViewById(R.id.tv_title);
		upRouterBtn = (Button) findViewById(R.id.btn_up_router);
		wifiSwitchBtn = (Button) findViewById(R.id.btn_wifi_switch);
		wifiPasswordBtn = (Button) findViewById(R.id.btn_wifi_password);
		tipImage = (ImageView) findViewById(R.id.image_tip);
		wifiRl = (RelativeLayout) findViewById(R.id.rl_setwifi);
		listView = (ListView) findViewById(R.id.listeview);
		inputWifiBtn = (Button) findViewById(R.id.btn_input_wifi);
		frequencyRl = (RelativeLayout) findViewById(R.id.rl_frequency);
		// The scanned-network list starts hidden. showWifiSelect reveals it and onItemClick hides
		// it again.
		wifiRl.setVisibility(View.GONE);
		btFastConnectionLt = (LinearLayout) findViewById(R.id.lt_bt_fast_connection);
		networkUnavailableTv = findViewById(R.id.tv_network_unavailable);

		//设置监听
		backBtn.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		tv3.setOnClickListener(this);
		upRouterBtn.setOnClickListener(this);
		tipImage.setOnClickListener(this);
		wifiPasswordBtn.setOnClickListener(this);
		wifiSwitchBtn.setOnClickListener(this);
		inputWifiBtn.setOnClickListener(this);

        //Wi-Fi设置相关
		mWifiList = new ArrayList<>();
		mWifiManager = (WifiManager) getApplicationContext()
			.getSystemService(Context.WIFI_SERVICE);
		wifiListAdapter = new WifiListAdapter();
		listView.setAdapter(wifiListAdapter);
		listView.setOnItemClickListener(this);
		frequencyRl.setOnClickListener(this);
		shareUsers = new ArrayList<>();
		//添加密码文本改变监听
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
	 * 设置按钮是否可以点击
	 *
	 * @param length
	 */
	private void setBtnSearchEnabled(int length) {
		if (mWifiManager != null) {
			// The frequency comes from the live connection when wifiName is the connected network,
			// otherwise from the latest scan results.
			int freq = getWifiSignalStrength(wifiName, mWifiManager.getScanResults());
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

	//根据屏幕大小控制图片大小
	private void setImageWH(ImageView images, int widthq, int heightq) {
		//得到窗口的宽度
		Display display = getWindowManager().getDefaultDisplay();
		// Sizes an image from the screen. The base is the smaller of the screen width and half the
		// screen height, and two widthq-ths of it are removed to get the width. The height is half
		// the screen height divided by heightq. For a 1080x1920 screen with widthq 4 and heightq
		// 2: base 960, width 960 - 240*2 = 480, height 960 / 2 = 480. Integer division applies,
		// and the view must sit in a RelativeLayout or the cast fails.
		Point point = new Point();
		display.getSize(point);
		int width = point.x;//得到宽度
		int height = point.y / 2;//得到高度
		//宽度取宽度与半屏高度中较小的值
		if (width >= height) {
			width = height;
		}
		width = width - width / widthq * 2;
		height = height / heightq;
		//设置图片的宽高
		RelativeLayout.LayoutParams para;
		para = (RelativeLayout.LayoutParams) images.getLayoutParams();
		para.width = width;
		para.height = height;
		images.setLayoutParams(para);
	}

	/**
	 * 控制涂鸦二维码大小
	 *
	 * @param wq
	 * @return
	 */
	private int getQRcodeImageW(int wq) {
		//得到窗口的宽度
		Display display = getWindowManager().getDefaultDisplay();
		// Uses the same base as setImageWH. For a 1080x1920 screen with wq 5, base 960 gives 960 -
		// 192*2 = 576. A wq of 0 would divide by zero.
		Point point = new Point();
		display.getSize(point);
		int width = point.x;//得到宽度
		int height = point.y / 2;//得到高度
		//宽度取宽度与半屏高度中较小的值
		if (width >= height) {
			width = height;
		}
		width = width - width / wq * 2;
		return width;
	}

	//刚进入设置查找
	private void setWifiSearch() {
		// Fills the form from the currently connected network and the password last saved for that
		// SSID, then re-checks the button. It runs from onStart and onRestart, so the form follows
		// whatever network the phone is on when the screen becomes visible again.
		wifiName = getConnectWifiSsid();
		// SpUtils keeps passwords keyed by SSID, and the search button writes the pair back.
		WiFiPassword = SpUtils.getWiFiName(this, wifiName);
		etSsid.setText(wifiName);//设置基础的文本内容
		if (WiFiPassword != null) {
			etPassword.setText(WiFiPassword);
		} else {
			etPassword.setText("");
		}
		if (btnSearch != null && etPassword != null) {
			setBtnSearchEnabled(etPassword.getText().length());
		}
	}

	/**
	 * Blocking HTTPS call, run from notifyShareUers's worker thread. Each name in the reply's
	 * userlist is appended to shareUsers; the list is not cleared first, so a second call appends
	 * the same names again. An empty or null reply posts MSG_NOTIFICATION_FAIL, while a
	 * non-success status or a JSON error leaves the list unchanged.
	 */
	private void getIsGwOrLockShare(String device) {
		HashMap<String, String> mHashMap = new HashMap<>();
		mHashMap.put("device", device);
		String result = HttpsUtils.sendPostResquest(DeviceDistributionNetworkActivity.this, "/iot/share_userlist", mHashMap, "UTF-8");
		MyLog.i(TAG, "PATH_SHARE_USER_LIST--> " + result);
		if (result != null && result.length() > 0) {
			try {
				JSONObject resultJson = new JSONObject(result);
				if ("success".equals(resultJson.getString("status"))) {
					JSONArray userlist = resultJson.getJSONArray("userlist");
					if (userlist != null && userlist.length() > 0) {
						for (int i = 0; i < userlist.length(); i++) {
							shareUsers.add(userlist.getString(i));
							MyLog.i(TAG, "PATH_SHARE_USER_LIST--> " + userlist.getString(i));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			mySendEmptyMessage(MSG_NOTIFICATION_FAIL);
		}
	}

	/**
	 * 获取二维码
	 *
	 * @param ssid
	 * @param password
	 * @param timeout
	 */
	private void setNetworkQR(Context context, long homeId, String ssid, String password, long timeout) {
		// First step of the QR flow: fetch an activation token for homeId, keep it in mTokerQR for
		// the next screen, and continue in startTuyaQR. A token failure posts
		// MSG_TUYA_DEVICE_CONFIG_FAIL, which ends in the timeout dialog that closes the screen.
		// All shown callers pass 100 as the timeout.
		TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
			@Override
			public void onSuccess(String token) {
				mTokerQR = token;
				MyLog.e(TAG, "二维码配网token获取成功：" + token + "\tssid=" + ssid + "\ttimeout=" + timeout);
				startTuyaQR(context, ssid, password, token, timeout);
			}

			@Override
			public void onFailure(String error, String errorMsg) {
				MyLog.e(TAG, "errorCode=" + error + "\t\terrorMsg=" + errorMsg + "\t\thomeId = " + homeId);
				mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
			}
		});
	}

	/**
	 * Builds the SDK's camera activator, asks it for a QR-code URL, then starts it. The activator
	 * is kept so onDestroy can stop it, and the URL reaches sendingNoticeBtNetwork through
	 * onQRCodeSuccess.
	 */
	private void startTuyaQR(Context context, String ssid, String password, String token, long timeout) {
		TuyaCameraActivatorBuilder builder = new TuyaCameraActivatorBuilder()
			.setContext(context)
			.setSsid(ssid)
			.setPassword(password)
			.setToken(token)
			.setTimeOut(timeout)
			.setListener(new ITuyaSmartCameraActivatorListener() {
				@Override
				public void onQRCodeSuccess(String qrcodeUrl) {
					MyLog.e(TAG, "qrcodeUrl = " + qrcodeUrl);
					sendingNoticeBtNetwork(qrcodeUrl);
				}

				@Override
				public void onError(String errorCode, String errorMsg) {
					MyLog.e(TAG, "配网失败 errorCode = " + errorCode + " errorMsg = " + errorMsg);
					// Errors with code 1006 are only logged. Any other code counts toward the
					// failure counter through MSG_NOTIFICATION_FAIL.
					if (!Objects.equals(errorCode, String.valueOf(1006))) {
						mySendEmptyMessage(MSG_NOTIFICATION_FAIL);
					}
				}

				@Override
				public void onActiveSuccess(DeviceBean devResp) {
					// Only logged. Success on this screen is decided by the lock's Bluetooth reply
					// in handlerBackMsg.
					MyLog.e(TAG, "配网成功");
				}
			});
		mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newCameraDevActivator(builder);
		mTuyaActivator.createQRCode();
		mTuyaActivator.start();
	}

	/**
	 * Arms a 30-second timeout first. It then packs the entering-network command, built from the
	 * device's getUserIMEI value and the QR URL, into listBytes for the inherited sendMessage to
	 * write over Bluetooth. The reply or the timer decides what happens next.
	 */
	private void sendingNoticeBtNetwork(String qrcodeUrl) {
		setTimeoutTimer(30000);
		listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentEnteringNetwork(lockDevice.getUserIMEI(), qrcodeUrl));
		sendMessage();

	}

	/**
	 * Cancels any running timer first, so only one timeout is pending. The task runs on the
	 * Timer's own thread, so it only posts MSG_GET_VERSION_TIMEOUT and leaves the UI work to the
	 * handler. time is in milliseconds.
	 */
	private void setTimeoutTimer(long time) {
		setTimeoutTimerStop();
		timeoutTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				mySendEmptyMessage(MSG_GET_VERSION_TIMEOUT);
			}
		};
		timeoutTimer.schedule(task, time);
	}

	/**
	 * Cancelling and then nulling lets this run repeatedly from any path; a null timer is skipped.
	 */
	private void setTimeoutTimerStop() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		timeoutTimer = null;
	}

	/**
	 * 显示配网超时
	 */
	private void distrNtworkTimeoutDialog() {
		// Failure dialog whose only button finishes the screen. The activity state is checked
		// again inside the runnable because the activity can finish between posting and running.
		if (isFinishing() || isDestroyed()) {
			return;
		} else {
			Activity activity = this;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
						return;
					}
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog.cancel();
						dialog = null;
					}
					dialog = DialogUtils.get1ButtonDialog(
						activity,
						getString(R.string.set_wifi_fail),
						getString(R.string.distr_ntwork_timeout_dialog),
						getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
							@Override
							public void onClick() {
								DeviceDistributionNetworkActivity.this.finish();
							}
						});
					// Not cancelable, so its button is the only way out.
					if (!dialog.isShowing()) {
						dialog.show();
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
					}
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		setWifiSearch();
	}

	@Override
	protected void onRestart() {
		// Android calls onStart right after onRestart, so on a return the form is refreshed by
		// both calls.
		super.onRestart();
		//初始化查找
		setWifiSearch();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSearch:
				// The waiting dialog stays up until a handler message, the receiver or onDestroy
				// dismisses it.
				showWaitingStrDialog(getString(R.string.wait), false, false);
				// From here on, a Bluetooth disconnect is reported as a failed setup.
				onfiringBt = true;
				strSsid = etSsid.getText().toString();
				strPassword = etPassword.getText().toString();
				if (strSsid != null && strPassword != null) {
					//修改后存储wifi ssid和passwrod
					SpUtils.setWiFiName(DeviceDistributionNetworkActivity.this, strSsid, strPassword);
					isGwOrLockNetwork();
				} else {
					showToast(DeviceDistributionNetworkActivity.this, getString(R.string.input_wifi_psd));
					return;
				}
				break;
			case R.id.btn_back:
				// Back goes through the confirm dialog, so a home created here gets dismissed.
				showNewShareDialog();
				break;
			case R.id.btn_input_wifi:
				setRefresh();
				break;
			case R.id.btn_up_router:
				startActivity(new Intent(this, DeviceRouterSettingsActivity.class));
				break;
			case R.id.btn_wifi_password:
				// 0x00000090 is the same value the else branch sets. This tests whether the field
				// is currently in visible mode and, if so, switches it back to hidden text.
				if (etPassword.getInputType() == 0x00000090) {
					etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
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
				startActivity(new Intent(this, DeviceFrequencyActivity.class));
				break;
			default:
				break;
		}
	}

	/**
	 * Chooses the home used for activation, and does nothing unless the device has one of the two
	 * Tuya feature bits. With a gateway address, MSG_TUYA_GET_GATEWAY_BINDING looks up the
	 * gateway's home. Without one, the choice is: no home yet and networkBl false creates a new
	 * home; networkBl true with no created home reuses the home recorded for this device (0 if
	 * none); a home already created here (familyBl) is reused as is.
	 */
	private void isGwOrLockNetwork() {
		if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0 || (lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {//网关或锁本身是二维码或者虚拟设备配网
			MyLog.i(TAG, "设备配网 networkBl = " + networkBl + "familyBl = " + familyBl);
			MyLog.i(TAG, "设备配网 gw = " + gw + "lockDevice = " + lockDevice.getDeviceAddr());
			if (gw != null && gw.length() > 0) {
				mySendEmptyMessage(MSG_TUYA_GET_GATEWAY_BINDING);
			} else {
				if (!familyBl && !networkBl) {
					createTuyaHome();
				} else {
					if (!familyBl) {
						RunStatus.currentHomeId = resetTuyaDeviceId(lockDevice.getDeviceAddr());
					}
					setNetworkQR(DeviceDistributionNetworkActivity.this, RunStatus.currentHomeId, strSsid, strPassword, 100);
				}
			}
		}
	}

	/**
	 * Creates a home named after the current time in yyMMddHHmmss form, with zero coordinates, an
	 * empty location and no rooms. On success it records the home in RunStatus.currentHomeId,
	 * marks familyBl so leaving the screen dismisses it, and continues to the token step. On
	 * failure it posts MSG_NOTIFICATION_FAIL.
	 */
	private void createTuyaHome() {
		TuyaHomeSdk.getHomeManagerInstance().createHome(Utils.getCurrentTime("yyMMddHHmmss"),
			0, 0, "", new ArrayList<>(), new ITuyaHomeResultCallback() {
				@Override
				public void onSuccess(HomeBean bean) {
					MyLog.i(TAG, "创建家庭成功 hotspotWifi = " + hotspotWifi);
					RunStatus.currentHomeId = bean.getHomeId();
					familyBl = true;
					gwTuyaDeviceNo = true;
					setNetworkQR(DeviceDistributionNetworkActivity.this, RunStatus.currentHomeId, strSsid, strPassword, 100);
				}

				@Override
				public void onError(String errorCode, String error) {
					familyBl = false;
					gwTuyaDeviceNo = false;
					MyLog.i(TAG, "创建家庭失败 errorCode = " + errorCode + " errorMsg = " + error);
					mySendEmptyMessage(MSG_NOTIFICATION_FAIL);
				}
			});
	}

	/***
	 * 显示配网退出dialog
	 */
	private void showNewShareDialog() {
		// Confirm-exit dialog. Only the confirm button has a listener, and it runs backPressed.
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		dialog = DialogUtils.get2ButtonDialog(
			this,
			getString(R.string.tip),
			getString(R.string.is_network_out),
			getString(R.string.cancel),
			getString(R.string.ok),
			null,
			new DialogUtils.DialogButtonClickListener() {
				@Override
				public void onClick() {
					backPressed();
				}
			});
		dialog.show();
	}

	/**
	 * Undoes this screen's side effects before finishing. It dismisses a home created here and
	 * clears the Bluetooth link when the screen was launched from binding. After a cloud clean it
	 * also clears Bluetooth, notifies share users and opens the main screen.
	 */
	private void backPressed() {
		if (familyBl) {
			deleteTuyaFamily(RunStatus.currentHomeId);
		}
		if (startByBind) {
			BluetoothLeClass.getInstance().clear();
		}
		if (isEmptyTuYaDeviceId) {
			BluetoothLeClass.getInstance().clear();
			notifyShareUers();
			MainFragmentActivity.startThisActivity(DeviceDistributionNetworkActivity.this, null, false, -1, false);
		}
		DeviceDistributionNetworkActivity.this.finish();
	}

	/**
	 * Fetches share users off the main thread, because the HTTP call blocks. It then posts
	 * MSG_SUC_SHARE_USER_LIST, which sends each user an MQTT update; the gateway address is used
	 * when present.
	 */
	private void notifyShareUers() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				if (gw != null && gw.length() > 0) {
					getIsGwOrLockShare(gw);
				} else {
					getIsGwOrLockShare(lockDevice.getDeviceAddr());
				}
				mySendEmptyMessage(MSG_SUC_SHARE_USER_LIST);
			}
		}.start();
	}

	/**
	 * Dismisses the home on a worker thread. familyBl is cleared whether the call succeeds or
	 * fails, so a failed dismiss is not retried.
	 */
	private void deleteTuyaFamily(final long homeId) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				TuyaHomeSdk.newHomeInstance(homeId).dismissHome(new IResultCallback() {
					@Override
					public void onSuccess() {
						MyLog.i(TAG, "tuya 删除家庭成功");
						familyBl = false;
					}

					@Override
					public void onError(String errorCode, String errorMsg) {
						MyLog.e(TAG, "tuya删除家庭失败");
						familyBl = false;
					}
				});
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		showNewShareDialog();
	}

	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "---onDestroy");
		onfiringBt = false;
		dismissWaitingDialog();
		if (myHadler != null) {
			// Drops queued messages so none reaches the handler after destruction. The handler's
			// weak reference only covers the case where the activity has already been collected.
			myHadler.removeCallbacksAndMessages(null);
		}
		if (mTuyaActivator != null) {
			// Stops the activator started in startTuyaQR.
			mTuyaActivator.onDestroy();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
		if (wifiListAdapter != null) {
			wifiListAdapterClear();
		}
		if (wifiRecverRegistered) {
			unregisterReceiver(wifiRecver);
		}
		setTimeoutTimerStop();
		super.onDestroy();
	}

	//处理返回的数据
	@Override
	public void handlerBackMsg() {
		// Bluetooth reply hook from the base class; only the entering-network reply is handled
		// here. A first payload byte of 0x00 in the inherited data means success; any other byte,
		// or an empty payload, means failure.
		super.handlerBackMsg();
		int dataTpye = BlueProfileBackData.getInstance().getDataType();
		MyLog.i(TAG, "配网状态==" + dataTpye);
		if (ConstantValue.FUNC_SET_ENTERING_NETWORK == dataTpye) {
			if (data.length > 0 && 0x00 == data[0]) {// 成功
				mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_SUC);
			} else {// 失败
				mySendEmptyMessage(MSG_NOTIFICATION_FAIL);
			}
		}

	}

	/**
	 * 断开连接
	 */
	@Override
	public void onDisconnect(BluetoothGatt gatt) {
		// A disconnect during a setup stops the timeout so it cannot also fire, then shows the
		// rewiring dialog.
		super.onDisconnect(gatt);
		if (onfiringBt) {
			setTimeoutTimerStop();
			mySendEmptyMessage(MSG_SHOW_NETWORK_BL_OFF);
		}
	}

	/**
	 * Tells the user to redo the setup. Its button listener does nothing itself, and the screen
	 * stays open.
	 */
	private void showNetworkBlOffDialog() {
		if (isFinishing() || isDestroyed()) {
			return;
		} else {
			Activity activity = this;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
						return;
					}
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog.cancel();
					}
					dialog = DialogUtils.get1ButtonDialog(
						activity,
						getString(R.string.tip),
						getString(R.string.rewiring_network),
						getString(R.string.ok),
						new DialogUtils.DialogButtonClickListener() {
							@Override
							public void onClick() {
							}
						});
					if (dialog != null && !dialog.isShowing()) {
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}
				}
			});

		}

	}

	/**
	 * Starts cls with a single boolean extra stored under key.
	 */
	private void setIntentStart(Class<?> cls, boolean value, String key) {
		Intent intent = new Intent(this, cls);
		intent.putExtra(key, value);
		startActivity(intent);
	}


	/**
	 * Runs the outcome of each asynchronous step on the main thread. It holds the activity weakly
	 * and drops a message if the activity is gone. Most branches close the waiting dialog and
	 * clear the Wi-Fi list.
	 */
	private static class MyHadler extends Handler {
		WeakReference<DeviceDistributionNetworkActivity> wf = null;

		public MyHadler(DeviceDistributionNetworkActivity topDevice) {
			wf = new WeakReference<DeviceDistributionNetworkActivity>(topDevice);
		}

		@Override
		public void handleMessage(Message arg0) {
			super.handleMessage(arg0);
			if (wf.get() == null) {
				return;
			}
			switch (arg0.what) {
				case MSG_TUYA_DEVICE_CONFIG_SUC://提交配置成功
					wf.get().dismissWaitingDialog();
					wf.get().setTimeoutTimerStop();
					wf.get().wifiListAdapterClear();
					// First success only. If networkBl is set and the user's data already binds
					// this device to Tuya, that binding is reset on the server in the background.
					// Meanwhile the next screen opens with the SSID, password, token, device,
					// gateway and flags.
					if (!wf.get().isNetwor) {
						if (wf.get().networkBl && wf.get().isDeviceID(wf.get().lockDevice.getDeviceAddr())) {
							wf.get().isShowTuYa = false;
							wf.get().emptyTuya(wf.get().lockDevice.getDeviceAddr(),
								wf.get().resetTuyaDeviceId(wf.get().lockDevice.getDeviceAddr()));
						} else {
							wf.get().isEmptyTuYaDeviceId = false;
						}
						wf.get().isNetwor = true;
						Intent intent = new Intent(wf.get(), DeviceGwSearchModeActivity.class);
						intent.putExtra("hotspotWifi", wf.get().hotspotWifi);
						intent.putExtra("strSsid", wf.get().strSsid);
						intent.putExtra("strPassword", wf.get().strPassword);
						intent.putExtra("device", wf.get().lockDevice);
						intent.putExtra("gw", wf.get().gw);
						intent.putExtra("mTokerQR", wf.get().mTokerQR);
						intent.putExtra("gwTuyaDeviceNo", wf.get().gwTuyaDeviceNo);
						intent.putExtra("networkBl", wf.get().networkBl);
						wf.get().startActivity(intent);
						wf.get().finish();
					} else {
						MyLog.i(TAG, "已触发点击");
					}
					break;
				case MSG_TUYA_DEVICE_CONFIG_FAIL://提交配置失败
					wf.get().dismissWaitingDialog();
					wf.get().isMode = true;
					wf.get().wifiListAdapterClear();
					wf.get().distrNtworkTimeoutDialog();
					break;
				case MSG_SHOW_NETWORK_BL_OFF:
					wf.get().dismissWaitingDialog();
					wf.get().wifiListAdapterClear();
					wf.get().showNetworkBlOffDialog();
					break;
				case MSG_NOTIFICATION_FAIL:
					wf.get().setTimeoutTimerStop();
					wf.get().dismissWaitingDialog();
					wf.get().wifiListAdapterClear();
					// Trace: countTime 0 shows a toast and becomes 1; 1 shows a toast and becomes
					// 2; 2 shows the help dialog.
					if (wf.get().countTime >= 2) {
						wf.get().showTimerDialog();
					} else {
						wf.get().countTime++;
						wf.get().showToast(wf.get(), wf.get().getString(R.string.start_wifi_cfg_fail));
					}
					break;

				case MSG_TUYA_GET_GATEWAY_BINDING://存在网关
					// Home recorded for the gateway in the user's device list, or 0 when the
					// gateway has none.
					long homeid = wf.get().getTuyaHome(wf.get().gw);
					if (homeid <= 0) {
						MyLog.i(TAG, "网关下没有涂鸦设备 familyBl = " + wf.get().familyBl + " homeid=" + RunStatus.currentHomeId);
						// Same choice as the no-gateway branch of isGwOrLockNetwork, except that
						// the networkBl case uses RunStatus.currentHomeId as it stands.
						if (!wf.get().familyBl && !wf.get().networkBl) {
							wf.get().createTuyaHome();
						} else {
							wf.get().setNetworkQR(wf.get(), RunStatus.currentHomeId, wf.get().strSsid, wf.get().strPassword, 100);
						}
					} else {
						RunStatus.currentHomeId = homeid;
						// Confirms that the recorded home still resolves before requesting a
						// token. A detail without a positive id asks the user to clear the cloud
						// binding.
						TuyaHomeSdk.newHomeInstance(RunStatus.currentHomeId).getHomeDetail(new ITuyaHomeResultCallback() {
							@Override
							public void onSuccess(HomeBean bean) {
								MyLog.i(TAG, "查询当前房间信息成功 hotspotWifi = " + wf.get().hotspotWifi);
								if (bean.getHomeId() > 0) {
									wf.get().gwTuyaDeviceNo = false;
									wf.get().setNetworkQR(wf.get(), homeid, wf.get().strSsid, wf.get().strPassword, 100);
								} else {
									wf.get().showTuYaDialog(wf.get().lockDevice.getDeviceAddr());
								}
							}

							@Override
							public void onError(String errorCode, String errorMsg) {
								MyLog.i(TAG, "查询当前房间信息失败 errorCode = " + errorCode + " errorMsg = " + errorMsg);
								// Posted from the SDK callback, so it goes through the handler
								// like the other failures.
								MyHadler.this.sendEmptyMessage(MSG_NOTIFICATION_FAIL);
							}
						});
					}

					break;

				case MSG_GET_EMPTY_TUYA://清除设备的扩展信息成功
					// After the cloud clean, notifies share users. A worker thread then marks the
					// binding as cleared, refreshes the user's device data and calls
					// MqttManager.getHeart. If the clean was started from the dialog, it also
					// closes the waiting dialog and toasts success.
					wf.get().notifyShareUers();
					new Thread() {
						@Override
						public void run() {
							super.run();
							wf.get().isEmptyTuYaDeviceId = true;
							HttpsUtils.updateRunStatusUserInfoDevices(wf.get());
							MqttManager.getInstance().getHeart();
							if (wf.get().isShowTuYa) {
								wf.get().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										wf.get().isShowTuYa = false;
										wf.get().dismissWaitingDialog();
										wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
									}
								});
							}
						}
					}.start();
					break;
				case MSG_GET_VERSION_TIMEOUT://设置  超时的定时器
					// Discards any other queued timeout message, so a burst is handled once.
					removeMessages(MSG_GET_VERSION_TIMEOUT);
					wf.get().dismissWaitingDialog();
					wf.get().setTimeoutTimerStop();
					// A scan timeout only shows a toast. A setup timeout counts toward countTime,
					// as MSG_NOTIFICATION_FAIL does.
					if (wf.get().isWifiList) {
						wf.get().showToast(wf.get(), wf.get().getString(R.string.wifi_scanned));
						wf.get().isWifiList = false;
					} else {
						wf.get().isWifiList = false;
						if (wf.get().countTime >= 2) {
							wf.get().showTimerDialog();
						} else {
							wf.get().countTime++;
							wf.get().showToast(wf.get(), wf.get().getString(R.string.start_wifi_cfg_time));
						}
						MyLog.e(TAG, "启动配网超时");
					}
					break;
				case MSG_SUC_SHARE_USER_LIST:// 通知分享用户设备数据已更新
					// Each share user gets an MQTT notification carrying the lock's own address,
					// even when a gateway is set.
					for (int i = 0; wf.get().shareUsers != null && i < wf.get().shareUsers.size(); i++) {
						MqttManager.getInstance().noticfication(MqttUtils.getAppUpdateData(wf.get().shareUsers.get(i)),
							MqttUtils.getContentAppUpdateData(wf.get().lockDevice.getDeviceAddr()));
					}
					break;
				default:
					break;

			}

		}
	}

	/**
	 * Picking a network from the list: 5 GHz entries are refused with a toast. Otherwise the form
	 * takes the SSID and any saved password, the button follows the password length alone, and the
	 * list gives way to the form again.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		ScanResult result = (ScanResult) parent.getItemAtPosition(pos);
		String ssid = result.SSID;
		String capabilities = result.capabilities;
		MyLog.i(TAG, "ssid = " + ssid + " capabilities = " + capabilities);
		int freq = getWifiSignalStrength(ssid, mWifiList);
		MyLog.e(TAG, "freq = " + freq);
		if (is5GHz(freq)) {
			showToast(this, getString(R.string.not_support_5g));
		} else {
			wifiName = ssid;
			WiFiPassword = SpUtils.getWiFiName(this, ssid);//读取当前的获取值
			etSsid.setText(wifiName);//设置基础的文本内容
			if (WiFiPassword != null) {
				etPassword.setText(WiFiPassword);
			} else {
				etPassword.setText("");
			}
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
	 * SSID of the current connection without the surrounding quotes Android adds, e.g. "Home"
	 * becomes Home. Returns null when Wi-Fi is off or no connection info is available.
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
			ssid = ssid.substring(1, (ssid.length() - 1));
			return ssid;
		}

		return ssid;
	}

	/**
	 * 获取当前Wi-Fi频段
	 *
	 * @return
	 */
	private int getConnectionFrequncy() {
		// Frequency of the current connection in MHz, or -1 when Wi-Fi is off or no connection
		// info is available.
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
	 * True when some entry in the user's Tuya device list has sn equal to device and a non-empty
	 * tuyaDevId. Expects RunStatus.userInfo and its list to be non-null.
	 */
	private boolean isDeviceID(String device) {
		for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
			if (device.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
				MyLog.i(TAG, "tuyaDevId = " + RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId);
				if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId != null && RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId.length() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Open range of 4900 to 5900 MHz: 5180 gives true and 2437 gives false. -1 (unknown) also
	 * gives false, so an unknown network counts as usable.
	 */
	private boolean is5GHz(int freq) {
		return freq > 4900 && freq < 5900;
	}

	/**
	 * Shown when the recorded gateway home no longer resolves. Confirming shows a waiting dialog,
	 * sets isShowTuYa, and clears the cloud extra info of the gateway if there is one, else of
	 * device.
	 */
	protected void showTuYaDialog(final String device) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
		}
		dialog = DialogUtils.get1ButtonDialog(
			this,
			getString(R.string.tip),
			getString(R.string.abnormal_cloud_distribution),
			getString(R.string.ok),
			new DialogUtils.DialogButtonClickListener() {
				@Override
				public void onClick() {
					showWaitingStrDialog(getString(R.string.wait), false, false);
					isShowTuYa = true;
					if (gw != null && gw.length() > 0) {
						deleteExtraInfo(gw);
					} else {
						deleteExtraInfo(device);
					}
				}
			});
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
	}

	/**
	 * Blocking HTTPS POST on a worker thread that asks the server to clean the device's Tuya extra
	 * info.
	 */
	private void deleteExtraInfo(final String device) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				HashMap<String, String> hub = new HashMap<>();
				hub.put("type", "tuya");
				hub.put("device", device);
				String result = HttpsUtils.sendPostResquest(DeviceDistributionNetworkActivity.this, "/iot/extra_info_clean", hub, "UTF-8");
				MyLog.i(TAG, "PATH_EXTRA_INFO_SET " + result);
				if (result != null && result.length() > 0) {
					try {
						JSONObject obj = new JSONObject(result);
						// MSG_GET_EMPTY_TUYA is posted only for a "success" status. Any other
						// reply, or none, posts MSG_NOTIFICATION_FAIL, which closes the waiting
						// dialog.
						if (obj.has("status") && "success".equals(obj.getString("status"))) {
							mySendEmptyMessage(MSG_GET_EMPTY_TUYA);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mySendEmptyMessage(MSG_NOTIFICATION_FAIL);
			}
		}.start();
	}

	/**
	 * Background POST that overwrites the device's Tuya extra info with an empty tuya_device and
	 * the given home id. Only a success reply posts MSG_GET_EMPTY_TUYA; other replies are just
	 * logged.
	 */
	private void emptyTuya(final String device, final long tuyaHomeId) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				HashMap<String, String> hub = new HashMap<>();
				hub.put("type", "tuya");
				hub.put("device", device);
				hub.put("tuya_device", "");
				hub.put("tuya_home_id", tuyaHomeId + "");
				String result = HttpsUtils.sendPostResquest(DeviceDistributionNetworkActivity.this, "/iot/extra_info_set", hub, "UTF-8");
				MyLog.i(TAG, "PATH_EXTRA_INFO_SET " + result);
				if (result != null && result.length() > 0) {
					try {
						JSONObject obj = new JSONObject(result);
						if (obj.has("status") && "success".equals(obj.getString("status"))) {
							mySendEmptyMessage(MSG_GET_EMPTY_TUYA);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Help dialog after repeated failures. Confirm resets countTime, opens the common-problem page
	 * for PROBLEM_5 and closes this screen; cancel has no listener.
	 */
	private void showTimerDialog() {
		if (isFinishing() || isDestroyed()) {
			return;
		} else {
			Activity activity = this;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
						return;
					}
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog.cancel();
						dialog = null;
					}
					dialog = DialogUtils.get2ButtonDialog(
						activity,
						getString(R.string.network_startup_timeout),
						getString(R.string.time_out_solution),
						getString(R.string.cancel),
						getString(R.string.ok),
						null,
						new DialogUtils.DialogButtonClickListener() {
							@Override
							public void onClick() {
								countTime = 0;
								Intent intent = new Intent(DeviceDistributionNetworkActivity.this, CommonProblemActivity.class);
								intent.putExtra("showProblem", ConstantValue.PROBLEM_5);
								startActivity(intent);
								DeviceDistributionNetworkActivity.this.finish();
							}
						}
					);
					if (!dialog.isShowing()) {
						dialog.show();
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
					}
				}
			});

		}
	}

	/**
	 * WIFI 搜索的广播接收器
	 */
	private BroadcastReceiver wifiRecver = new BroadcastReceiver() {
		// Every broadcast cancels the scan timeout and the waiting dialog, even one that is not a
		// scan result. A scan result then rebuilds the list from the current results.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			MyLog.d(TAG, "action =  " + action);
			setTimeoutTimerStop();
			dismissWaitingDialog();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				List<ScanResult> correctWifi = mWifiManager.getScanResults();
				for (int i = 0; i < correctWifi.size(); i++) {
					ScanResult result = correctWifi.get(i);
					String wifiName = result.SSID.trim();
					// Each entry's frequency is looked up by name, so for the connected SSID the
					// connection's band takes precedence over the entry's own.
					int freq = getWifiSignalStrength(wifiName, correctWifi);
					MyLog.i(TAG, "获取的WiFi信号强度： " + freq + " wifi名称：" + wifiName);
					// Drops blank SSIDs and 5 GHz entries. i is stepped back after each removal so
					// the element that shifts into slot i is checked too: removing index 2 of
					// [A,B,C,D] moves D to index 2, which is examined next.
					if (wifiName.equals(null) || wifiName.trim().length() <= 0 || is5GHz(freq)) {
						correctWifi.remove(i);
						i--;
					}
				}

				Collections.sort(correctWifi, new Comparator<ScanResult>() {

					@Override
					public int compare(ScanResult lhs, ScanResult rhs) {
						// Strongest signal first. Levels are RSSI in dBm, so -40 sorts before -70.
						return rhs.level - lhs.level;// 降序排列
					}
				});
				MyLog.d(TAG, "wifi扫描到可用WiFi  " + correctWifi.size());
				mWifiList.clear();
				// mWifiList mirrors the adapter, so onItemClick looks up frequencies in the same
				// set the user sees.
				mWifiList.addAll(correctWifi);
				wifiListAdapter.clear();
				wifiListAdapter.addAll(correctWifi);
			}
		}
	};

	/**
	 * 刷新wifi列表
	 */
	private void setRefresh() {
		// Rescans without switching layout. It arms a 20-second scan timeout with the waiting
		// dialog, starts the scan, and makes sure the receiver is registered to catch the results.
		if (!isFinishing()) {
			isWifiList = true;
			setTimeoutTimer(20000);
			showWaitingDialog();
		}
		searchWifi();
		if (wifiListAdapter != null) {
			wifiListAdapter.notifyDataSetChanged();
		}
		initBroadcastReceiver();
	}

	/**
	 * 切换网络
	 */
	private void onClickSetting() {
		// Like setRefresh, except that showWifiSelect also swaps the form for the network list.
		showWifiSelect();
		if (wifiListAdapter != null) {
			wifiListAdapter.notifyDataSetChanged();
		}
		initBroadcastReceiver();
	}

	/**
	 * 获取连接的wifi ssid
	 *
	 * @return
	 */
	private String getConnectWifiSsid() {
		// Connected SSID with every quote character removed. Unlike getConnectionSSID, it does not
		// check whether Wi-Fi is on.
		WifiManager wifiManager = (WifiManager) getApplicationContext()
			.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getSSID().replace("\"", "").replace("\"", "");
	}

	/**
	 * Home id of the first entry whose sn matches device, or 0 when none matches. Assumes the
	 * user's device list is non-null.
	 */
	private long resetTuyaDeviceId(String device) {
		for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
			if (device.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
				return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
			}
		}
		return 0;
	}

	/**
	 * Same lookup as resetTuyaDeviceId, but returns 0 for a null or empty device or a null list.
	 */
	private long getTuyaHome(String device) {
		if (device != null && device.length() > 0) {
			for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
				if (device.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
					return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
				}
			}
		}
		return 0;
	}

	/**
	 * 显示Wi-Fi选择结果
	 */
	private void showWifiSelect() {
		// Arms the same 20-second scan timeout as setRefresh, hides the form, shows the list and
		// starts a scan.
		if (!isFinishing()) {
			isWifiList = true;
			setTimeoutTimer(20000);
			showWaitingDialog();
		}
		btFastConnectionLt.setVisibility(View.GONE);
		wifiRl.setVisibility(View.VISIBLE);
		searchWifi();
	}

	/**
	 * 初始化广播接收器
	 */
	private void initBroadcastReceiver() {
		if (wifiRecverRegistered) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(wifiRecver, filter);
		wifiRecverRegistered = true;
	}

	/**
	 * 搜索Wi-Fi
	 */
	private void searchWifi() {
		// Turns Wi-Fi on if needed and starts a scan. Results arrive asynchronously through
		// wifiRecver, not as a return value.
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
		mWifiManager.startScan();
	}

	/**
	 * Returns a frequency in MHz. It uses the live connection's frequency when ssid is the
	 * connected network, otherwise the first scan entry with the same SSID, or -1 when neither
	 * applies. ssid must be non-null.
	 */
	private int getWifiSignalStrength(String ssid, List<ScanResult> correctWifi) {
		int freq = -1;
		MyLog.i(TAG, "ssid = " + ssid);
		if (ssid.equals(getConnectionSSID())) {
			freq = getConnectionFrequncy();
		}
		if (freq == -1) {
			for (ScanResult r : correctWifi) {
				if (ssid.equals(r.SSID)) {
					freq = r.frequency;
					MyLog.i(TAG, "getWifiSignalStrength = freq = " + freq);
					return freq;
				}
			}
		}
		return freq;
	}


	/**
	 * WIFI适配器
	 */
	private class WifiListAdapter extends ArrayAdapter<ScanResult> {

		/**
		 * Shows each scan result as its SSID beside a signal icon.
		 */
		private LayoutInflater inflater;
		private int resource;

		public WifiListAdapter() {
			super(DeviceDistributionNetworkActivity.this, R.layout.item_wifi_list);
			this.inflater = LayoutInflater.from(DeviceDistributionNetworkActivity.this);
			this.resource = R.layout.item_wifi_list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows and inflates only when none is given.
			if (convertView == null)
				convertView = inflater.inflate(resource, parent, false);
			ScanResult item = getItem(position);
			TextView nameTv = (TextView) convertView.findViewById(R.id.wifi_name);
			ImageView signalIv = (ImageView) convertView.findViewById(R.id.wifi_signal);
			nameTv.setText(item.SSID);
			// Maps RSSI to five levels, 0 to 4, which become the icon's image level.
			int level = WifiManager.calculateSignalLevel(item.level, 5);
			MyLog.d("wifi", "SSID = " + item.SSID + "    level = " + level);
			// A network with none of WEP, PSK or EAP in its capabilities is drawn as open;
			// anything else is drawn as locked.
			if (!item.capabilities.contains("WEP") && !item.capabilities.contains("PSK") && !item.capabilities.contains("EAP")) {
				signalIv.setImageResource(R.drawable.wifi_signal_open);
			} else {
				signalIv.setImageResource(R.drawable.wifi_signal_lock);
			}
			signalIv.setImageLevel(level);
			return convertView;
		}
	}

	private void wifiListAdapterClear() {
		if (wifiListAdapter != null) {
			wifiListAdapter.clear();
		}
	}

	/**
	 * Hands a prepared message to the main-thread handler from any thread, and does nothing while
	 * myHadler is null.
	 */
	private void mySendMessage(Message msg) {
		if (myHadler != null) {
			myHadler.sendMessage(msg);
		}
	}

	/**
	 * Used by background threads, SDK callbacks and the Timer to post a bare what-code to the
	 * main-thread handler; does nothing while myHadler is null.
	 */
	private void mySendEmptyMessage(int arg) {
		if (myHadler != null) {
			myHadler.sendEmptyMessage(arg);
		}
	}

}
