/*
 * Lets the user choose the lock motor's rotation direction, 0 or 1, with two radio buttons and
 * sends it to the lock over Bluetooth. The stored direction from SpUtils selects the starting
 * button, and onCheckedChanged writes later picks into the value field. OK builds the request from
 * value and the current lock's user IMEI. handlerBackMsg saves value and closes on status 0, or
 * shows the error text otherwise. Bluetooth closing or a disconnect closes the screen.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

public class SettingsRotationDirectionActivity extends BlueBaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private final String TAG = SettingsInclinedTongueResetActivity.class.getSimpleName();
	private RadioButton rBtn1 = null;
	private RadioButton rBtn2 = null;
	private RadioGroup radioGroup = null;
	private Button backBtn = null;
	private Button okBtn = null;
	/**
	 * Direction code sent to the lock: 0 for rbtn_1, 1 for rbtn_2.
	 */
	private int value;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_rotationdirection);
		initView();
		setListener();
	}

	private void initView() {
		rBtn1 = (RadioButton) findViewById(R.id.rbtn_1);
		rBtn2 = (RadioButton) findViewById(R.id.rbtn_2);
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		backBtn = (Button) findViewById(R.id.btn_back);
		okBtn = (Button) findViewById(R.id.btn_ok);
		
		value = SpUtils.getMotorRotationDirection(this);
		
		// Runs before setListener, so the toggle doesn't reach onCheckedChanged. A stored number
		// other than 0 or 1 selects no button and stays in value, so OK sends it as is.
		switch (value) {
		case 0:	
			rBtn1.toggle();
			break;
		case 1:
			rBtn2.toggle();
			break;
		default:
			break;
		}
	}
	
	private void setListener() {
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		radioGroup.setOnCheckedChangeListener(this);
	}

	private void sendRequest() {
		pd.show();
		Log.i(TAG, "setOnCheckedChangeListener value="+value);
		// The payload pairs the current lock's user IMEI with value; the wrapped bytes go into
		// listBytes for the base class's sendMessage.
		listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetMotorRotationDirection(RunStatus.currentLock.getUserIMEI(), value));
		sendMessage();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An unknown id leaves value unchanged.
		switch (checkedId) {
		case R.id.rbtn_1:
			value = 0;
			break;
		case R.id.rbtn_2:
			value = 1;
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_ok:
			sendRequest();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void handlerBackMsg() {
		super.handlerBackMsg();
		byte type = BlueProfileBackData.getInstance().getDataType();
		
		// Only a rotation-direction reply is handled; data[0] is its status byte.
		if (ConstantValue.FUNC_SETTINGS_SET_ROTATION_DIRECTION == type) {
			Log.i(TAG, "FUNC_SETTINGS_SET_SOUND_LEVEL---imei匹配："+data[0]);
			
				if (data[0] == 0) {
					showToast(SettingsRotationDirectionActivity.this, getString(R.string.suc));
					// Saved only after the lock confirms the change.
					SpUtils.setMotorRotationDirection(this, value);
					finish();
				}else {					
					showToast(SettingsRotationDirectionActivity.this, ErrorCode.getBleErrorString(this, data[0]));
				}
				
				if (pd.isShowing()) {
					pd.dismiss();
				}
		}else {			
			Log.e(TAG, "handlerBackMsg  ERROR!!!!");
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
	
	private void finishActivityOnUiThread() {
		// Posts finish to the main thread for blClosed and onDisconnect, which may be called from
		// another thread.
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
	protected void onDestroy() {
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
		super.onDestroy();
	}
	@Override
	public void onDisconnect(BluetoothGatt gatt) {
		super.onDisconnect(gatt);
		finishActivityOnUiThread();
	}
}
