/*
 * Lets the user set the lock's inclined-tongue reset time in seconds, 2 to 8, with a SeekBar and
 * plus/minus buttons, and sends it to the lock over Bluetooth. The buttons step and clamp the
 * shared value field, then call setProgress; its listener copies the progress into value and shows
 * it with the seconds string. OK clamps value again and builds the request with the current lock's
 * user IMEI. A success reply saves value to preferences and closes the screen; any other status
 * shows its error text.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

public class SettingsInclinedTongueResetActivity extends BlueBaseActivity implements View.OnClickListener {

	private final String TAG = SettingsInclinedTongueResetActivity.class.getSimpleName();
	private Button reduceBtn = null;
	private Button plusBtn;
	private SeekBar progressbar = null;
	/**
	 * Reset time in seconds; kept to 2..8 by the buttons and by sendRequest.
	 */
	private int value;
	private TextView text1 = null;
	private TextView levelText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_inclinedtonguereset);
		initView();
		setListener();
	}

	private Button backBtn = null;
	private Button okBtn = null;

	private void initView() {
		progressbar = (SeekBar) findViewById(R.id.progressbar);
		plusBtn = (Button) findViewById(R.id.btn_plus);
		reduceBtn = (Button) findViewById(R.id.btn_reduce);
		levelText = (TextView) findViewById(R.id.text_level);
		text1 = (TextView) findViewById(R.id.text1);
		backBtn = (Button) findViewById(R.id.btn_back);
		okBtn = (Button) findViewById(R.id.btn_ok);
		
		value = SpUtils.getInclinedTongueReset(this);
		text1.setText(getString(R.string.str_custom) + getString(R.string.inclined_tongue_release) + ":");
		// The listener is attached after this call, so the label is written directly on the next
		// line.
		progressbar.setProgress(value);
		levelText.setText(value + getString(R.string.second));
		progressbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Runs for drags and for the buttons' setProgress calls, so value and the seconds
				// label follow either path.
				value = progress;
				String hour = value + getString(R.string.second);
				levelText.setText(hour);
				Log.i(TAG, "onProgressChanged value="+value);
			}
		});
		
	}
	private void setListener() {
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		plusBtn.setOnClickListener(this);
		reduceBtn.setOnClickListener(this);
	}

	private void sendRequest() {
		pd.show();
		// Clamps before sending, e.g. 1 becomes 2 and 9 becomes 8; the clamped number is the one
		// saved on success.
		if (value<=2) {
			value = 2;
		}else if (value >= 8) {
			value = 8;
		}
		Log.i(TAG, "setOnCheckedChangeListener value="+value);
		listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetInclinedTongueResetTime(RunStatus.currentLock.getUserIMEI(), value));
		sendMessage();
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
		case R.id.btn_plus:
			// E.g. at 8, plus gives 9, clamped back to 8 before updating the bar.
			value ++;
			if (value >= 8) {
				value = 8;
			}
			progressbar.setProgress(value);
			break;
		case R.id.btn_reduce:
			value --;
			if (value <= 2) {
				value = 2;
			}
			progressbar.setProgress(value);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void handlerBackMsg() {
		super.handlerBackMsg();
		byte type = BlueProfileBackData.getInstance().getDataType();
		
		// Only a reset-time reply is handled; data[0] is its status byte, 0 meaning success.
		if (ConstantValue.FUNC_SETTINGS_SET_INCLINED_TONGUE_RESET_TIME == type) {
			Log.i(TAG, "FUNC_SETTINGS_SET_INCLINED_TONGUE_RESET_TIME---imei匹配："+data[0]);
			
				if (data[0] == 0) {
					showToast(SettingsInclinedTongueResetActivity.this, getString(R.string.suc));
					// Written only after the lock confirms, so preferences match the lock on
					// failure.
					SpUtils.setInclinedTongueReset(this, value);
					finish();
				}else {					
					showToast(SettingsInclinedTongueResetActivity.this, ErrorCode.getBleErrorString(this, data[0]));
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
	
	@Override protected void onDestroy() { 
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
		
		super.onDestroy(); 
	}	
	private void finishActivityOnUiThread() {
		// Posts finish to the main thread for the Bluetooth callbacks below, which may arrive from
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
	public void onDisconnect(BluetoothGatt gatt) {
		super.onDisconnect(gatt);
		finishActivityOnUiThread();
	}
}
