/*
 * Lets the user pick the lock's auto-lock delay (off, 15, 30 or 50 seconds) and writes it to the
 * connected lock over Bluetooth. The stored choice from SpUtils seeds the radio group, radio
 * changes update the shared value field, and OK builds a BlueProfile request from value and the
 * current lock's user IMEI. handlerBackMsg reads the reply: status 0 saves value and closes the
 * screen, and any other status is posted to MyHandler, which shows the error text. If Bluetooth
 * closes or the lock disconnects, the screen closes too.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.ref.WeakReference;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

public class SettingsAutoLockActivity extends BlueBaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private final String TAG = SettingsAutoLockActivity.class.getSimpleName();
	/**
	 * Message what for a failed set; arg1 carries the lock's nonzero status byte.
	 */
	private static final int MSG_SETTINGS_SET_AUTO_LOCK_FAIL = 1;
	
	private RadioButton offRbtn = null;
	private RadioButton rBtn1 = null;
	private RadioButton rBtn2 = null;
	private RadioButton rBtn3 = null;
	private RadioGroup radioGroup = null;
	private Button backBtn = null;
	private Button okBtn = null;
	/**
	 * Delay in seconds to send, 0 meaning off. Seeded from preferences, overwritten by
	 * onCheckedChanged, and written back to preferences only on a success reply.
	 */
	private int value;
	
	private MyHandler myHandler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_autolock);
		myHandler = new MyHandler(this);
		initView();
		setListener();
	}

	private void initView() {
		offRbtn = (RadioButton) findViewById(R.id.rbtn_off);
		rBtn1 = (RadioButton) findViewById(R.id.rbtn_1);
		rBtn2 = (RadioButton) findViewById(R.id.rbtn_2);
		rBtn3 = (RadioButton) findViewById(R.id.rbtn_3);
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		backBtn = (Button) findViewById(R.id.btn_back);
		okBtn = (Button) findViewById(R.id.btn_ok);
		
		rBtn1.setText(15 + getString(R.string.second));
		rBtn2.setText(30 + getString(R.string.second));
		rBtn3.setText(50 + getString(R.string.second));
		// These toggles run before setListener registers onCheckedChanged, so they change only the
		// display, not value. A stored number other than 0, 15, 30 or 50 shows Off but stays in
		// value, so pressing OK without a new pick sends that number unchanged.
		value = SpUtils.getAutoLock(this);
		switch (value) {
		case 15:	
			rBtn1.toggle();
			break;
		case 30:
			rBtn2.toggle();
			break;
		case 50:
			rBtn3.toggle();
			break;
		case 0:
			offRbtn.toggle();
			break;
		default:
			offRbtn.toggle();
			break;
		}
	}
	
	private void setListener() {
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		radioGroup.setOnCheckedChangeListener(this);
	}

	private void sendRequest() {
		// pd stays up until handlerBackMsg dismisses it.
		pd.show();
		Log.i(TAG, "setOnCheckedChangeListener value="+value);
		// The payload pairs the current lock's user IMEI with value; requestData wraps it and the
		// result goes into the base class's listBytes before sendMessage.
		listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetAutoLock(RunStatus.currentLock.getUserIMEI(), value));
		sendMessage();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Checked button id to seconds, e.g. rbtn_2 gives 30; an unknown id leaves value as it
		// was.
		switch (checkedId) {
		case R.id.rbtn_off:
			value = 0;
			break;
		case R.id.rbtn_1:
			value = 15;
			break;
		case R.id.rbtn_2:
			value = 30;
			break;
		case R.id.rbtn_3:
			value = 50;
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
		
		// A reply counts only when its type is the auto-lock function; data[0] is the status byte,
		// 0 meaning success.
		if (ConstantValue.FUNC_SETTINGS_SET_AUTO_LOCK == type) {
			Log.i(TAG, "FUNC_SETTINGS_SET_SELF_FIRING_LOCK---imei匹配："+data[0]);
			
				if (data[0] == 0) {
					showToast(SettingsAutoLockActivity.this, getString(R.string.suc));
					// Saving after the lock confirms keeps the stored value matching the lock when
					// a set fails.
					SpUtils.setAutoLock(SettingsAutoLockActivity.this, value);
					finish();
				}else {					
					// Failures go through myHandler with the status in arg1 instead of toasting
					// here.
					Message msg = new Message();
					msg.what = MSG_SETTINGS_SET_AUTO_LOCK_FAIL;
					msg.arg1 = data[0];
					mySendMessage(msg);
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
	
	/**
	 * Holds the activity through a WeakReference so queued messages don't keep a closed screen
	 * alive; once the reference is cleared, messages are dropped.
	 */
	private static class MyHandler extends Handler{

		private WeakReference<SettingsAutoLockActivity> wf = null;
		public MyHandler(SettingsAutoLockActivity activity){
			wf = new WeakReference<SettingsAutoLockActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (wf.get() == null) {
				return;
			}
			
			switch (msg.what) {
			case MSG_SETTINGS_SET_AUTO_LOCK_FAIL:
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				break;

			default:
				break;
			}
		}
		
	}
	private void finishActivityOnUiThread() {
		// blClosed and onDisconnect finish through runOnUiThread so finish runs on the main thread
		// whichever thread calls them.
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
	
	@Override protected void onDestroy() { 
		// Drops queued failure messages so none is handled after teardown.
		if (myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
		}

		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
		
		super.onDestroy(); 
	}	
	
	private void mySendMessage(Message message){
		if (myHandler != null) {
			myHandler.sendMessage(message);
		}
	}
	
	private void mySendEmptyMessage(int what){
		if (myHandler != null) {
			myHandler.sendEmptyMessage(what);
		}
	}
}
