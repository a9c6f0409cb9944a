/*
 * Presents the lock-body settings screen: rows are shown or hidden by the lock's feature bits and
 * the reply length handed in by the caller, toggles are filled from values stored through SpUtils,
 * and option rows open sub-screens. Flipping a toggle builds a request with BlueProfile, sends it
 * through the inherited sendMessage, shows pd and starts a 20-second Timer. The lock's reply comes
 * back through handlerBackMsg, which cancels the Timer and posts a success or failure code to
 * MyHandler on the main thread. On success the handler stores the toggle's new state; on failure
 * it flips the toggle back; on timeout it reloads every toggle from storage. The isFailReturn flag
 * and the detach-and-reattach in resyncSwitchesSilently keep these programmatic flips from being
 * sent to the lock as new commands.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

public class LockBodySettingsActivity extends BlueBaseActivity implements View.OnClickListener {
	private static final String TAG = LockBodySettingsActivity.class.getSimpleName();
	/**
	 * Message codes posted to MyHandler, grouped in pairs per setting: each request type has an
	 * odd or even _SUC code and the next number as its _FAIL code, except the timeout code 15,
	 * which sits between the keep-open and touching pairs.
	 */
	private static final int MSG_SET_POWER_SAVING_MODE_SUC = 1;
	private static final int MSG_SET_POWER_SAVING_MODE_FAIL = 2;
	private static final int MSG_SETTINGS_SET_PSD_MULTI_SUC = 3;
	private static final int MSG_SETTINGS_SET_PSD_MULTI_FAIL = 4;
	private static final int MSG_SETTINGS_SET_BODY_SENSOR_SUC = 5;
	private static final int MSG_SETTINGS_SET_BODY_SENSOR_FAIL = 6;
	private static final int MSG_SETTINGS_SET_FACE_STATUS_SUC = 7;
	private static final int MSG_SETTINGS_SET_FACE_STATUS_FAIL = 8;
	private static final int MSG_SETTINGS_SET_SELF_FIRING_SUC = 9;
	private static final int MSG_SETTINGS_SET_SELF_FIRING_FAIL = 10;
	private static final int MSG_SETTINGS_SET_PICK_SUC = 11;
	private static final int MSG_SETTINGS_SET_PICK_FAIL = 12;
	private static final int MSG_SETTINGS_SET_KEEP_OPEN_SUC = 13;
	private static final int MSG_SETTINGS_SET_KEEP_OPEN_FAIL = 14;
	private static final int MSG_EXERCISE_TIMEOUT = 15;
	private static final int MSG_SETTINGS_SET_TOUCHING_SUC = 16;
	private static final int MSG_SETTINGS_SET_TOUCHING_FAIL = 17;
	private RelativeLayout switchPowerRl = null;
	private Switch savingPowerSwitch = null;
	private View switchPowerView = null;
	private RelativeLayout psdMultiRl = null;
	private Switch psdMultiSwitch = null;
	private View psdMultiView = null;
	private RelativeLayout bodySensorRl = null;
	private Switch bodySensorSwitch = null;
	private View bodySensorView = null;
	private RelativeLayout faceIdentifyRl = null;
	private Switch faceIdentifySwitch = null;
	private View faceIdentifyView = null;
	private RelativeLayout selfFiringRl = null;
	private Switch selfFiringSwitch = null;
	private View selfFiringView = null;
	private RelativeLayout pickWarnRl = null;
	private Switch pickWarnSwitch = null;
	private View pickWarnView = null;
	private RelativeLayout keepOpenRl = null;
	private Switch keepOpenSwitch = null;
	private View keepOpenView = null;
	private RelativeLayout touchingRl = null;
	private Switch touchingSwitch = null;
	private View touchingView = null;
	private RelativeLayout inclinedTongueReleaseRl = null;
	private View inclinedTongueReleaseView = null;
	private RelativeLayout autoLockRl = null;
	private View autoLockView = null;
	private RelativeLayout soundLevelRl = null;
	private View soundLevelView = null;
	private RelativeLayout rotationDirectionRl = null;
	private View rotationDirectionView = null;
	private RelativeLayout inclinedTongueResetTimeRl = null;
	private View inclinedTongueResetTimeView = null;
	private RelativeLayout doorbellRl = null;
	private View doorbellView = null;
	private RelativeLayout languageRl = null;
	private View languageView = null;
	private RelativeLayout motorTorqueRl = null;
	private View motorTorqueView = null;
	private Button backBtn = null;
	/**
	 * Set just before the code flips a switch itself (failure revert). The next
	 * checked-change callback, on whichever switch fires, clears it and sends nothing, so the
	 * revert is not sent to the lock as a new command.
	 */
	private boolean isFailReturn = false;
	
	/**
	 * Created in onCreate on the main thread, so every message it handles, including those posted
	 * from the Timer thread or the reply callback, runs on the UI thread where switches may be
	 * touched.
	 */
	private MyHandler myHandler = null;
	/**
	 * The one pending reply timeout; lockExerciseTimedOut replaces it and
	 * cancelLockExerciseTimedOut clears it, so at most one request is timed at a time.
	 */
	private Timer lockExerciseTime = null;
	
	/**
	 * Read from the launching Intent; its feature bits drive row visibility and its getUserIMEI
	 * value goes into every request.
	 */
	private LockDevice lockDevice = null;
	/**
	 * Length handed in by the caller under "dataLength"; defaults to 0 when the extra is absent,
	 * which hides the touching row.
	 */
	private int dataLength = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lockbody_settings);
		// Extras are read before initView because functionDisplay needs both lockDevice and
		// dataLength to decide which rows to show.
		lockDevice = getIntent().getParcelableExtra("device");
		dataLength = getIntent().getIntExtra("dataLength", 0);
		myHandler = new MyHandler(this);
		initView();
	}
	private void initView() {
		switchPowerRl = (RelativeLayout) findViewById(R.id.rl_switch_power);
		savingPowerSwitch = (Switch) findViewById(R.id.switch_power);
		switchPowerView = (View) findViewById(R.id.view_switch_power);
		psdMultiRl = (RelativeLayout) findViewById(R.id.rl_psd_multi);
		psdMultiSwitch = (Switch) findViewById(R.id.switch_psd_multi);
		psdMultiView = (View) findViewById(R.id.view_psd_multi);
		bodySensorRl = (RelativeLayout) findViewById(R.id.rl_body_sensor);
		bodySensorSwitch = (Switch) findViewById(R.id.switch_body_sensor);
		bodySensorView = (View) findViewById(R.id.view_body_sensor);
		faceIdentifyRl = (RelativeLayout) findViewById(R.id.rl_face_identify);
		faceIdentifySwitch = (Switch) findViewById(R.id.switch_face_identify);
		faceIdentifyView = (View) findViewById(R.id.view_face_identify);
		selfFiringRl = (RelativeLayout) findViewById(R.id.rl_self_firing);
		selfFiringSwitch = (Switch) findViewById(R.id.switch_self_firing_lock);
		selfFiringView = (View) findViewById(R.id.view_self_firing);
		pickWarnRl = (RelativeLayout) findViewById(R.id.rl_pick_warn);
		pickWarnSwitch = (Switch) findViewById(R.id.switch_pick_warn);
		pickWarnView = (View) findViewById(R.id.view_pick_warn);
		keepOpenRl = (RelativeLayout) findViewById(R.id.rl_keep_open);
		keepOpenSwitch = (Switch) findViewById(R.id.switch_keep_open);
		keepOpenView = (View) findViewById(R.id.view_keep_open);
		inclinedTongueReleaseRl = (RelativeLayout) findViewById(R.id.rl_inclined_tongue_release);
		inclinedTongueReleaseView = (View) findViewById(R.id.view_inclined_tongue_release);
		autoLockRl = (RelativeLayout) findViewById(R.id.rl_auto_lock);
		autoLockView = (View) findViewById(R.id.view_auto_lock);
		soundLevelRl = (RelativeLayout) findViewById(R.id.rl_sound_level);
		soundLevelView = (View) findViewById(R.id.view_sound_level);
		rotationDirectionRl = (RelativeLayout) findViewById(R.id.rl_rotation_direction);
		rotationDirectionView = (View) findViewById(R.id.view_rotation_direction);
		inclinedTongueResetTimeRl = (RelativeLayout) findViewById(R.id.rl_inclined_tongue_reset_time);
		inclinedTongueResetTimeView = (View) findViewById(R.id.view_inclined_tongue_reset_time);
		doorbellRl = (RelativeLayout) findViewById(R.id.rl_doorbell);
		doorbellView = (View) findViewById(R.id.view_doorbell);
		languageRl = (RelativeLayout) findViewById(R.id.rl_language);
		languageView = (View) findViewById(R.id.view_language);
		motorTorqueRl = (RelativeLayout) findViewById(R.id.rl_motorTorque);
		motorTorqueView = (View) findViewById(R.id.view_motorTorque);
		touchingRl = (RelativeLayout) findViewById(R.id.rl_touching);
		touchingSwitch = (Switch) findViewById(R.id.switch_touching);
		touchingView = (View) findViewById(R.id.view_touching);
		backBtn = (Button) findViewById(R.id.btn_back);
		
		// Visibility is settled first, then displayfunction sets each switch from storage; this
		// runs before the checked-change listeners are attached at the end of initView, so filling
		// the switches here sends nothing to the lock.
		functionDisplay();
		displayfunction();
		
		
		// Clicks on the switches reach onClick but match none of its cases; the actual command is
		// sent by the checked-change listeners attached below.
		savingPowerSwitch.setOnClickListener(this);
		psdMultiSwitch.setOnClickListener(this);
		bodySensorSwitch.setOnClickListener(this);
		selfFiringSwitch.setOnClickListener(this);
		faceIdentifySwitch.setOnClickListener(this);
		pickWarnSwitch.setOnClickListener(this);
		keepOpenSwitch.setOnClickListener(this);
		touchingSwitch.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		inclinedTongueReleaseRl.setOnClickListener(this);
		autoLockRl.setOnClickListener(this);
		soundLevelRl.setOnClickListener(this);
		rotationDirectionRl.setOnClickListener(this);
		inclinedTongueResetTimeRl.setOnClickListener(this);
		doorbellRl.setOnClickListener(this);
		languageRl.setOnClickListener(this);
		motorTorqueRl.setOnClickListener(this);
		// Attached last on purpose: any setChecked call made before this point, such as those in
		// displayfunction, triggers no listener and so sends no request.
		setSwichCCheckedChangeListner();
	}
	private void functionDisplay() {
		// 隐藏
		switchPowerRl.setVisibility(View.GONE);
		switchPowerView.setVisibility(View.GONE);
	
		MyLog.e(TAG, "dataLength = " + dataLength);
		// Example: a caller passing dataLength 20 makes the touching row visible here, while 19 or
		// the default 0 hides it; the lock-type check below can still hide it again.
		if (dataLength > 19) {
			// 显示
			touchingRl.setVisibility(View.VISIBLE);
		} else {
			// 隐藏
			touchingRl.setVisibility(View.GONE);
		}
		// A zero result under FEATURE_LOCK_TYPE_MASK hides the motor-related rows (including
		// touching, even if shown above) and the language divider; any other lock type keeps them
		// but hides the keep-open row and motor-torque divider instead.
		if (lockDevice != null && (lockDevice.getFeature() & ConstantValue.FEATURE_LOCK_TYPE_MASK) == 0) {
			// 隐藏
			inclinedTongueReleaseRl.setVisibility(View.GONE);
			autoLockRl.setVisibility(View.GONE);
			selfFiringRl.setVisibility(View.GONE);
			rotationDirectionRl.setVisibility(View.GONE);
			inclinedTongueResetTimeRl.setVisibility(View.GONE);
			motorTorqueRl.setVisibility(View.GONE);
			touchingRl.setVisibility(View.GONE);
			languageView.setVisibility(View.GONE);
		} else {
			// 隐藏
			keepOpenRl.setVisibility(View.GONE);
			motorTorqueView.setVisibility(View.GONE);
		}
	
		// 门铃控制
		if ((lockDevice.getFeature() & ConstantValue.FEATURE_TAKE_PIC) != 0
				&& (lockDevice.getFeature() & ConstantValue.FEATURE_TAKE_VIDEO) != 0) {
			// 显示
			doorbellRl.setVisibility(View.VISIBLE);
		} else {
			// 隐藏
			doorbellRl.setVisibility(View.GONE);
		}
		//带身体传感猫眼控制
		if((lockDevice.getFeature() & ConstantValue.FEATURE_BODY_SENSOR) != 0 ){
			//显示
			bodySensorRl.setVisibility(View.VISIBLE);
		}else {
			//隐藏
			bodySensorRl.setVisibility(View.GONE);
		}
		//带人脸识别猫眼控制
		if ((lockDevice.getFeature() & ConstantValue.FEATURE_FACE_MASK) != 0) {
			faceIdentifyRl.setVisibility(View.VISIBLE);
		} else {
			faceIdentifyRl.setVisibility(View.GONE);
		}
	
		// 单锁多人控制
		if ((lockDevice.getFeature() & ConstantValue.FEATURE_FENGMING) != 0) {
			psdMultiRl.setVisibility(View.GONE);
			// 隐藏掉选择语言的功能
			languageRl.setVisibility(View.GONE);
	
		} else {
			psdMultiRl.setVisibility(View.VISIBLE);
			languageRl.setVisibility(View.VISIBLE);
		}
	
	}

	private void displayfunction(){
		// Stored value 1 means checked; any other value leaves the power-saving switch unchecked.
		if (SpUtils.getPowerMode(LockBodySettingsActivity.this) == 1) {
			savingPowerSwitch.setChecked(true);
		} else {
			savingPowerSwitch.setChecked(false);
		}
		// Only stored values 0 and 1 change this switch; any other value leaves it in whatever
		// state it already had, unlike the other switches, where every non-zero value means
		// checked.
		if (SpUtils.getPsdMulti(LockBodySettingsActivity.this)==0) {
			psdMultiSwitch.setChecked(false);
		}else if(SpUtils.getPsdMulti(LockBodySettingsActivity.this)==1){
			psdMultiSwitch.setChecked(true);
		}
		if (SpUtils.getBodySensor(LockBodySettingsActivity.this)==0) {
			bodySensorSwitch.setChecked(false);
		}else {
			bodySensorSwitch.setChecked(true);
		}
		if (SpUtils.getFace(LockBodySettingsActivity.this)==0) {
			faceIdentifySwitch.setChecked(false);
		}else {
			faceIdentifySwitch.setChecked(true);
		}
		if (SpUtils.getSelfFiringLock(LockBodySettingsActivity.this)==0) {
			selfFiringSwitch.setChecked(false);
		}else {
			selfFiringSwitch.setChecked(true);
		}
		if (SpUtils.getPickStatus(LockBodySettingsActivity.this)==0) {
			pickWarnSwitch.setChecked(false);
		}else {
			pickWarnSwitch.setChecked(true);
		}
		if (SpUtils.getKeepOpen(LockBodySettingsActivity.this)==0) {
			keepOpenSwitch.setChecked(false);
		}else {
			keepOpenSwitch.setChecked(true);
		}
		if (SpUtils.getTouching(LockBodySettingsActivity.this)==0) {
			touchingSwitch.setChecked(false);
		}else {
			touchingSwitch.setChecked(true);
		}
	}

	/**
	 * Reloads every switch from storage without sending anything: listeners are removed first
	 * because setChecked fires onCheckedChanged whenever the state changes, which would otherwise
	 * send each flipped-back value to the lock. Listeners are then attached again so later user
	 * toggles still work.
	 */
	private void resyncSwitchesSilently() {
		Switch[] switches = {savingPowerSwitch, psdMultiSwitch, bodySensorSwitch, faceIdentifySwitch,
				selfFiringSwitch, pickWarnSwitch, keepOpenSwitch, touchingSwitch};
		for (Switch s : switches) {
			s.setOnCheckedChangeListener(null);
		}
		displayfunction();
		setSwichCCheckedChangeListner();
	}

	/**
	 * Each listener follows the same pattern: if isFailReturn is clear, show pd, build the request
	 * from the user IMEI and the new state, send it and arm a 20-second timeout; if set, the
	 * change came from a failure revert, so it just clears the flag.
	 */
	private void setSwichCCheckedChangeListner() {
		savingPowerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isFailReturn) {
					pd.show();
					MyLog.i(TAG, "setOnCheckedChangeListener isChecked=="+isChecked);
					// The built request is stored in the inherited listBytes before sendMessage is
					// called, so the order of these two lines matters.
					listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetPowerSavingMode(lockDevice.getUserIMEI(), isChecked));
					sendMessage();
					// 20 seconds becomes a 20000 ms delay in lockExerciseTimedOut; a reply
					// arriving first cancels it in handlerBackMsg.
					lockExerciseTimedOut(20);
				}else {
					isFailReturn = false;
				}
				
			}
		});
		psdMultiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isFailReturn) {
					pd.show();
					MyLog.i(TAG, "setOnCheckedChangeListener isChecked=="+isChecked);
					listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetPsdMulti(lockDevice.getUserIMEI(), isChecked));
					sendMessage();
					lockExerciseTimedOut(20);
				}else {
					isFailReturn = false;
				}
			}
		});
		bodySensorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isFailReturn) {
					pd.show();
					MyLog.i(TAG, "setOnCheckedChangeListener isChecked=="+isChecked);
					listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetBodySensor(lockDevice.getUserIMEI(), isChecked));
					sendMessage();
					lockExerciseTimedOut(20);
				}else {
					isFailReturn = false;
				}
			}

		});
		
		faceIdentifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isFailReturn) {
					pd.show();
					MyLog.i(TAG, "setOnCheckedChangeListener isChecked=="+isChecked);
					listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetFace(lockDevice.getUserIMEI(), isChecked));
					sendMessage();
					lockExerciseTimedOut(20);
				}else {
					isFailReturn = false;
				}
			}
		});
		selfFiringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isFailReturn) {
					pd.show();
					MyLog.i(TAG, "setOnCheckedChangeListener isChecked=="+isChecked);
					listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetSeltFiringLock(lockDevice.getUserIMEI(), isChecked));
					sendMessage();
					lockExerciseTimedOut(20);
				}else {
					isFailReturn = false;
				}
			}
		});
		pickWarnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isFailReturn) {
					pd.show();
					MyLog.i(TAG, "pickSwitch.setOnCheckedChangeListener isChecked=="+isChecked);
					listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetPickStatus(lockDevice.getUserIMEI(), isChecked));
					sendMessage();
					lockExerciseTimedOut(20);
				}else {
					isFailReturn = false;
				}
			}
		});
		keepOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isFailReturn) {
					pd.show();
					MyLog.i(TAG, "keepOpenSwitch.setOnCheckedChangeListener isChecked=="+isChecked);
					// Unlike the boolean-based setters above, the keep-open request takes a byte:
					// checked sends 1, unchecked sends 0.
					byte type = 0;
					if (isChecked) {
						type = 1;
					}
					listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetKeepOpen(lockDevice.getUserIMEI(), type));
					sendMessage();
					lockExerciseTimedOut(20);
				}else {
					isFailReturn = false;
				}
			}
		});
		touchingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isFailReturn) {
					pd.show();
					MyLog.i(TAG, "keepOpenSwitch.setOnCheckedChangeListener isChecked=="+isChecked);
					// Same boolean-to-byte mapping as keep-open: checked sends 1, unchecked 0.
					byte type = 0;
					if (isChecked) {
						type = 1;
					}
					listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetTouching(lockDevice.getUserIMEI(), type));
					sendMessage();
					lockExerciseTimedOut(20);
				}else {
					isFailReturn = false;
				}
			}
		});
	}
	
	/**
	 * 取消开锁任务
	 * 
	 */
	private void cancelLockExerciseTimedOut() {
		// Safe to call when no timeout is pending; nulling the field lets the next
		// lockExerciseTimedOut start from a clean state.
		if (lockExerciseTime != null) {
			lockExerciseTime.cancel();
			lockExerciseTime = null;
		}
	}
	/**
	 * 设置开锁任务超时时间（S）
	 * 
	 * @param sec
	 *            10: 10秒
	 */
	private void lockExerciseTimedOut(long sec) {
		// Any earlier timeout is cancelled first, so a quick second toggle restarts the countdown
		// instead of leaving two timers that could each fire MSG_EXERCISE_TIMEOUT.
		cancelLockExerciseTimedOut();
		// Kept in a final local so the task cancels its own Timer even if the field has since been
		// replaced or cleared; cancelling from inside run ends that Timer's background thread
		// after this one task.
		final Timer timer = new Timer();
		lockExerciseTime = timer;
		lockExerciseTime.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				// Runs on the Timer's thread, so the timeout is posted to MyHandler rather than
				// touching views here.
				mySendEmptyMessage(MSG_EXERCISE_TIMEOUT);
				MyLog.e(TAG, "tuya 超时 getOvertime==> MSG_MQTT_TIMEOUT");
			}
		}, sec * 1000);
	}
	@Override
	public void handlerBackMsg() {
		
		// The base class handles the reply first; afterwards the data type is read from
		// BlueProfileBackData and data[0] is treated as the result, where 0 means success.
		super.handlerBackMsg();
		
		byte type = BlueProfileBackData.getInstance().getDataType();
		// Each branch matches one function code, posts its _SUC or _FAIL message and cancels the
		// timeout; a reply whose type matches none of these branches is ignored here and leaves
		// the timer running.
		if (ConstantValue.FUNC_SET_POWER_SAVING_MODE == type) {
			MyLog.i(TAG, "FUNC_SET_POWER_SAVING_MODE---imei匹配："+(data[0]&0xFF));
			
			if (data[0] == 0) {//操作成功
				mySendEmptyMessage(MSG_SET_POWER_SAVING_MODE_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_SET_POWER_SAVING_MODE_FAIL;
				// data[0] is a byte, so it is sign-extended into arg1: a result byte of 0xFF
				// becomes -1 here, while the log line above prints 255 because of the & 0xFF mask.
				msg.arg1 = data[0];
				mySendMessage(msg);
			}
			
			// The timeout is cancelled after the result is posted; if the Timer had already fired,
			// the timeout message is queued as well.
			cancelLockExerciseTimedOut();
		}
		
		else if (ConstantValue.FUNC_SETTINGS_SET_PSD_MULTI == type) {
			MyLog.i(TAG, "FUNC_SETTINGS_SET_PSD_MULTI---imei匹配："+(data[0]&0xFF));
			
			if (data[0] == 0) {//操作成功
				mySendEmptyMessage(MSG_SETTINGS_SET_PSD_MULTI_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_SETTINGS_SET_PSD_MULTI_FAIL;
				msg.arg1 = data[0];
				mySendMessage(msg);
			}
			
			cancelLockExerciseTimedOut();
		}
		else if (ConstantValue.FUNC_SETTINGS_SET_BODY_SENSOR == type) {
			MyLog.i(TAG, "FUNC_SETTINGS_SET_BODY_SENSOR---imei匹配："+(data[0]&0xFF));
			
			if (data[0] == 0) {//操作成功
				mySendEmptyMessage(MSG_SETTINGS_SET_BODY_SENSOR_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_SETTINGS_SET_BODY_SENSOR_FAIL;
				msg.arg1 = data[0];
				mySendMessage(msg);
			}
			
			cancelLockExerciseTimedOut();
		}
		else if (ConstantValue.FUNC_SETTINGS_SET_FACE_STATUS == type) {
			MyLog.i(TAG, "FUNC_SETTINGS_SET_FACE_STATUS---imei匹配："+(data[0]&0xFF));
			
			if (data[0] == 0) {//操作成功
				mySendEmptyMessage(MSG_SETTINGS_SET_FACE_STATUS_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_SETTINGS_SET_FACE_STATUS_FAIL;
				msg.arg1 = data[0];
				mySendMessage(msg);
			}
			
			cancelLockExerciseTimedOut();
		}else if (ConstantValue.FUNC_SETTINGS_SET_SELF_FIRING_LOCK == type) {
			MyLog.i(TAG, "FUNC_SETTINGS_SET_SELF_FIRING_LOCK---imei匹配："+(data[0]&0xFF));
			
			if (data[0] == 0) {//操作成功
				mySendEmptyMessage(MSG_SETTINGS_SET_SELF_FIRING_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_SETTINGS_SET_SELF_FIRING_FAIL;
				msg.arg1 = data[0];
				mySendMessage(msg);
			}
			
			cancelLockExerciseTimedOut();
		}else if (ConstantValue.FUNC_SETTINGS_SET_PICK == type) {
			MyLog.i(TAG, "FUNC_SETTINGS_SET_PICK---操作结果："+(data[0]&0xFF));
			
			if (data[0] == 0) {//操作成功
				mySendEmptyMessage(MSG_SETTINGS_SET_PICK_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_SETTINGS_SET_PICK_FAIL;
				msg.arg1 = data[0];
				mySendMessage(msg);
			}
			
			cancelLockExerciseTimedOut();
		}else if (ConstantValue.FUNC_SETTINGS_SET_KEEP_OPEN == type) {
			MyLog.i(TAG, "FUNC_SETTINGS_SET_KEEP_OPEN---操作结果："+(data[0]&0xFF));
			
			if (data[0] == 0) {//操作成功
				mySendEmptyMessage(MSG_SETTINGS_SET_KEEP_OPEN_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_SETTINGS_SET_KEEP_OPEN_FAIL;
				msg.arg1 = data[0];
				mySendMessage(msg);
			}
			
			cancelLockExerciseTimedOut();
		}else if (ConstantValue.FUNC_SETTINGS_SET_TOUCHING == type) {
			MyLog.i(TAG, "FUNC_SETTINGS_SET_TOUCHING---操作结果："+(data[0]&0xFF));
			if (data[0] == 0) {//操作成功
				mySendEmptyMessage(MSG_SETTINGS_SET_TOUCHING_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_SETTINGS_SET_TOUCHING_FAIL;
				msg.arg1 = data[0];
				mySendMessage(msg);
			}
			
			cancelLockExerciseTimedOut();
		}
		
		
	}

	@Override
	public void onClick(View v) {
		// Only the back button and the option rows have cases; the sub-screens are started without
		// extras except the sound-level one.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.rl_inclined_tongue_release://斜舌复位
			Intent inclinedTongueReleaseIntent = new Intent(this,SettingsInclinedTongueReleaseActivity.class);
			startActivity(inclinedTongueReleaseIntent);
			break;
		case R.id.rl_auto_lock:
			Intent lockintent = new Intent(this, SettingsAutoLockActivity.class);
			startActivity(lockintent);
			break;
		case R.id.rl_rotation_direction://门把手旋转方向
			Intent intent = new Intent(this, SettingsRotationDirectionActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_sound_level://声音等级
			Intent intent2 = new Intent(this, SettingsSoundActivity.class);
			// The sound-level screen is the only one given the device, under the key "lockDevice".
			intent2.putExtra("lockDevice", lockDevice);
			startActivity(intent2);
			break;
		case R.id.rl_inclined_tongue_reset_time://斜舌复位时间
			Intent resetIntent = new Intent(this, SettingsInclinedTongueResetActivity.class);
			startActivity(resetIntent);
			break;
		case R.id.rl_doorbell:
			Intent doorbellIntent = new Intent(this, DoorbellSettingsActivity.class);
			startActivity(doorbellIntent);
			break;
		case R.id.rl_language:
			Intent languageIntent = new Intent(this, LanguageSettingsActivity.class);
			startActivity(languageIntent);
			break;
		case R.id.rl_motorTorque:
			Intent motorTorqueIntent = new Intent(this, MotorTorqueActivity.class);
			startActivity(motorTorqueIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * runOnUiThread runs finish at once when called on the main thread and posts it otherwise, so
	 * the Bluetooth callbacks below can close the screen from any thread.
	 */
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
	@Override
	protected void onDestroy() {
		// Cancelling the Timer and clearing queued messages stops a late timeout or reply from
		// touching switches after the activity is gone; dismissing pd avoids leaving its window
		// attached.
		cancelLockExerciseTimedOut();
		if (myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * 通过Handler发消息
	 * 
	 * @param msg
	 */
	private void mySendMessage(Message msg) {
		// Messages are dropped when myHandler is null, which can only happen before onCreate has
		// created it.
		if (myHandler != null) {
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * 通过Handler发消息
	 * 
	 * @param what
	 */
	private void mySendEmptyMessage(int what) {
		if (myHandler != null) {
			myHandler.sendEmptyMessage(what);
		}
	}
	
	/**
	 * Static and holding only a WeakReference, so queued messages do not keep a finished activity
	 * alive; if the activity has been collected, the message is dropped.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<LockBodySettingsActivity> wf = null;

		public MyHandler(LockBodySettingsActivity activity) {
			wf = new WeakReference<LockBodySettingsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (wf.get() == null) {
				return;
			}
			// Any message, including the timeout and unknown codes, dismisses pd first, since
			// every message ends the request that showed it.
			if (wf.get().pd != null && wf.get().pd.isShowing()) {
				wf.get().pd.dismiss();
			}
			switch (msg.what) {
			case MSG_SET_POWER_SAVING_MODE_SUC:
				//显示成功
				wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
				
				// The switch was already flipped by the user before the request went out, so its
				// current state is the value the lock accepted and becomes the stored baseline
				// used by resyncSwitchesSilently.
				if (wf.get().savingPowerSwitch.isChecked()) {
					SpUtils.setPowerMode(wf.get(), 1);
				}else {
					SpUtils.setPowerMode(wf.get(), 0);
				}
				
				break;
			case MSG_SET_POWER_SAVING_MODE_FAIL:
				// The flag must be set before setChecked: flipping the switch fires its listener
				// at once, which sees the flag, sends nothing and clears it.
				wf.get().isFailReturn = true;
				// Inverting the current state restores the value the switch had before the user's
				// toggle, since the failed toggle is the only change since then.
				wf.get().savingPowerSwitch.setChecked(!wf.get().savingPowerSwitch.isChecked());
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				break;
			case MSG_SETTINGS_SET_PSD_MULTI_SUC:
				wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
				if (wf.get().psdMultiSwitch.isChecked()) {
					SpUtils.setPsdMulti(wf.get(), 1);
				}else{
					SpUtils.setPsdMulti(wf.get(), 0);
				}
				break;
			case MSG_SETTINGS_SET_PSD_MULTI_FAIL:
				wf.get().isFailReturn = true;
				wf.get().psdMultiSwitch.setChecked(!wf.get().psdMultiSwitch.isChecked());
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				break;
			case MSG_SETTINGS_SET_BODY_SENSOR_SUC:
				wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
				if (wf.get().bodySensorSwitch.isChecked()) {
					SpUtils.setBodySensor(wf.get(), 1);
				}else{
					SpUtils.setBodySensor(wf.get(), 0);
				}
				break;
			case MSG_SETTINGS_SET_BODY_SENSOR_FAIL:
				wf.get().isFailReturn = true;
				wf.get().bodySensorSwitch.setChecked(!wf.get().bodySensorSwitch.isChecked());
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				break;
			case MSG_SETTINGS_SET_FACE_STATUS_SUC:
				wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
				if (wf.get().faceIdentifySwitch.isChecked()) {
					SpUtils.setFace(wf.get(), 1);
				}else{
					SpUtils.setFace(wf.get(), 0);
				}
				break;
			case MSG_SETTINGS_SET_FACE_STATUS_FAIL:
				wf.get().isFailReturn = true;
				wf.get().faceIdentifySwitch.setChecked(!wf.get().faceIdentifySwitch.isChecked());
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				break;
			case MSG_SETTINGS_SET_SELF_FIRING_SUC:
				wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
				if (wf.get().selfFiringSwitch.isChecked()) {
					SpUtils.setSelfFiringLock(wf.get(), 1);
				}else{
					SpUtils.setSelfFiringLock(wf.get(), 0);
				}
				break;
			case MSG_SETTINGS_SET_SELF_FIRING_FAIL:
				wf.get().isFailReturn = true;
				wf.get().selfFiringSwitch.setChecked(!wf.get().selfFiringSwitch.isChecked());
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				break;
			case MSG_SETTINGS_SET_PICK_SUC:
				wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
				if (wf.get().pickWarnSwitch.isChecked()) {
					SpUtils.setPickStatus(wf.get(), 1);
				}else{
					SpUtils.setPickStatus(wf.get(), 0);
				}
				break;
			case MSG_SETTINGS_SET_PICK_FAIL:
				wf.get().isFailReturn = true;
				wf.get().pickWarnSwitch.setChecked(!wf.get().pickWarnSwitch.isChecked());
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				break;
			case MSG_SETTINGS_SET_KEEP_OPEN_SUC:
				wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
				if (wf.get().keepOpenSwitch.isChecked()) {
					SpUtils.setKeepOpen(wf.get(), 1);
				}else{
					SpUtils.setKeepOpen(wf.get(), 0);
				}
				break;
			case MSG_SETTINGS_SET_KEEP_OPEN_FAIL:
				wf.get().isFailReturn = true;
				wf.get().keepOpenSwitch.setChecked(!wf.get().keepOpenSwitch.isChecked());
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				break;
			case MSG_EXERCISE_TIMEOUT:
				// The fixed code 2 is passed to ErrorCode.getBleErrorString in place of a reply
				// result, because no reply arrived.
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), 2));
				// Resets every switch to its stored value with the listeners detached, so no
				// switch that flips back sends a command to the lock.
				wf.get().resyncSwitchesSilently();
				break;
			case MSG_SETTINGS_SET_TOUCHING_SUC:
				wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
				if (wf.get().touchingSwitch.isChecked()) {
					SpUtils.setTouching(wf.get(), 1);
				}else{
					SpUtils.setTouching(wf.get(), 0);
				}
				break;
			case MSG_SETTINGS_SET_TOUCHING_FAIL:
				wf.get().isFailReturn = true;
				// Same revert as the other failures: set the flag, then flip the touching switch
				// back so its listener swallows the change.
				wf.get().touchingSwitch.setChecked(!wf.get().touchingSwitch.isChecked());
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				break;
			default:
				break;
			}
		}
	}
}
