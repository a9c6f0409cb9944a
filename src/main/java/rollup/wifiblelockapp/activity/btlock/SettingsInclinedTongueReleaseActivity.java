/*
 * Lets the user set the lock's inclined-tongue release level, 1 to 10, with a SeekBar and
 * plus/minus buttons, and sends it to the lock over Bluetooth. All three controls meet in the
 * value field: the buttons step and clamp it, then call setProgress, whose listener copies the
 * progress back into value and refreshes the level label. OK clamps value once more and builds the
 * request with the current lock's user IMEI. handlerBackMsg saves value and closes on status 0, or
 * shows the error text for any other status.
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
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

public class SettingsInclinedTongueReleaseActivity extends BlueBaseActivity implements View.OnClickListener {

	private final String TAG = SettingsInclinedTongueReleaseActivity.class.getSimpleName();
	private Button backBtn = null;
	private Button okBtn = null;
	private Button reduceBtn = null;
	private Button plusBtn;
	private SeekBar progressbar = null;
	/**
	 * Release level; held to 1..10 by the buttons and by sendRequest, though the SeekBar can hand
	 * in any progress it allows.
	 */
	private int value;
	private TextView text1 = null;
	private TextView levelText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_inclinedtonguerelease);
		initView();
		setListener();
	}

	private void initView() {
		backBtn = (Button) findViewById(R.id.btn_back);
		okBtn = (Button) findViewById(R.id.btn_ok);
		progressbar = (SeekBar) findViewById(R.id.progressbar);
		plusBtn = (Button) findViewById(R.id.btn_plus);
		reduceBtn = (Button) findViewById(R.id.btn_reduce);
		levelText = (TextView) findViewById(R.id.text_level);
		text1 = (TextView) findViewById(R.id.text1);
		value = SpUtils.getInclinedTongueRelease(this);
		text1.setText(getString(R.string.str_custom) + getString(R.string.inclined_tongue_release) + ":");
		// The listener is attached after this call, so the starting label is set explicitly by
		// setLevelText.
		progressbar.setProgress(value);
		setLevelText(value);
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
				// Fires for drags and for the buttons' setProgress calls alike, so both paths keep
				// value and the label in step.
				value = progress;
				MyLog.e(TAG, "onProgressChanged value="+value);
				setLevelText(value);
			}
		});
	}
	/**
	 * Maps levels 1..10 to their label strings; any other number, such as a progress of 0, leaves
	 * the previous label showing.
	 */
	private void setLevelText(int value){
		switch (value) {
		case 1:
			levelText.setText(getString(R.string.inclined_tongue_release_level1));
			break;
		case 2:
			levelText.setText(getString(R.string.inclined_tongue_release_level2));
			break;
		case 3:
			levelText.setText(getString(R.string.inclined_tongue_release_level3));
			break;
		case 4:
			levelText.setText(getString(R.string.inclined_tongue_release_level4));
			break;
		case 5:
			levelText.setText(getString(R.string.inclined_tongue_release_level5));
			break;
		case 6:
			levelText.setText(getString(R.string.inclined_tongue_release_level6));
			break;
		case 7:
			levelText.setText(getString(R.string.inclined_tongue_release_level7));
			break;
		case 8:
			levelText.setText(getString(R.string.inclined_tongue_release_level8));
			break;
		case 9:
			levelText.setText(getString(R.string.inclined_tongue_release_level9));
			break;
		case 10:
			levelText.setText(getString(R.string.inclined_tongue_release_level10));
			break;

		default:
			break;
		}
	}
	private void setListener() {
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		plusBtn.setOnClickListener(this);
		reduceBtn.setOnClickListener(this);
	}

	private void sendRequest() {
		pd.show();
		// Clamps before sending, e.g. 0 becomes 1 and 12 becomes 10; the clamped number is also
		// what is saved on success.
		if (value<=1) {
			value = 1;
		}else if (value >= 10) {
			value = 10;
		}
		Log.i(TAG, "setOnCheckedChangeListener value="+value);
		listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetInclinedTongueReleaseLevel(RunStatus.currentLock.getUserIMEI(), value));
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
			// E.g. at 10, plus gives 11, clamped back to 10; setProgress then runs
			// onProgressChanged, which sets value from the bar's progress.
			value ++;
			if (value >= 10) {
				value = 10;
			}
			progressbar.setProgress(value);
			break;
		case R.id.btn_reduce:
			// E.g. at 1, minus gives 0, clamped back to 1.
			value --;
			if (value <= 1) {
				value = 1;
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
		
		// Only a reply of the release-level function type is handled; data[0] is its status byte.
		if (ConstantValue.FUNC_SETTINGS_SET_INCLINED_TONGUE_RELEASE_LEVEL == type) {
			Log.i(TAG, "FUNC_SETTINGS_SET_INCLINED_TONGUE_RELEASE_LEVEL---imei匹配："+data[0]);
			
				if (data[0] == 0) {
					showToast(SettingsInclinedTongueReleaseActivity.this, getString(R.string.suc));
					// Stored only after the lock confirms, so a failed set leaves preferences
					// unchanged.
					SpUtils.setInclinedTongueRelease(this, value);
					finish();
				}else {					
					// Unlike the auto-lock screen, the error toast is shown directly here.
					showToast(SettingsInclinedTongueReleaseActivity.this, ErrorCode.getBleErrorString(this, data[0]));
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
		// Dismisses the progress dialog so it isn't left over the destroyed activity.
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
		
		super.onDestroy(); 

	}	
	private void finishActivityOnUiThread() {
		// Posts finish to the main thread, since blClosed and onDisconnect may be called from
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
