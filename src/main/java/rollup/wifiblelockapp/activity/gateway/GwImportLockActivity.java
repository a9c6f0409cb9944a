/*
 * Lets the current user pick one of their own locks that isn't bound to any gateway and move it
 * under the gateway whose SN arrives in the intent extra "gwDevice". Tapping a row marks it and
 * enables the confirm button, which fetches share lists over HTTPS on a worker thread. MyHadler
 * then either shows a confirmation dialog or goes straight to the move-in. The move-in first
 * dismisses the lock's Tuya home when one is recorded, then posts to the gateway move-in endpoint.
 * On success, sharers of the lock and gateway get MQTT notices, and a result dialog leads to the
 * gateway or lock detail screen. Worker results reach the UI only as handler messages, and the
 * steps share state through lockDevice, lockShareUsers and gwShareUsers.
 */
package rollup.wifiblelockapp.activity.gateway;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import rollup.wifiblelockapp.activity.tuyawbru.TuyaWbruDeviceDetailActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

public class GwImportLockActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private static final String TAG = "GwImportLockActivity";
	private Button backBtn= null;
	private Button searchBtn= null;
	private ListView listView = null;
	private ImageView embellishImage = null;
	private RelativeLayout temporarilyNoRl = null;
	private Dialog dialog = null;			//移入网关的确认及结果弹窗
	private MyAdp myAdp = null;
	/**
	 * SN of the target gateway taken from the intent; when null, getLockDevices returns an empty
	 * list and the placeholder layout is shown.
	 */
	private String gwDeviceSn = null;
	/**
	 * Built once in initData; adapter rows and lockPosition index into this list.
	 */
	private ArrayList<LockDevice> lockDevices = null;
	/**
	 * Set only by the confirm-button click; every later step reads it, so the flow can't start
	 * before a row is chosen.
	 */
	private LockDevice lockDevice = null;
	/**
	 * Stays -1 until a row is tapped; the confirm button is disabled until then, and the adapter
	 * shows the marker image only on this row.
	 */
	private int lockPosition = -1;
	private MyHadler myHadler = null;
	private ArrayList<String> lockShareUsers = null;		// 获取的某个锁设备分享人列表
	private ArrayList<String> gwShareUsers = null;			//获取的网关设备分享人列表

	private static final int MSG_SHARE_BINDDAING_LIST_SUC = 1;		// 开始将锁移入网关
	/**
	 * Carries an HTTP error code in arg1, or -2 when the reply is empty or can't be parsed.
	 */
	private static final int MSG_MODIFY_FAIL = 2;
	/**
	 * Carries the Tuya SDK error text in obj.
	 */
	private static final int MSG_TUYA_ERROR = 3;
	private static final int MSG_GW_MOVE_OUT_SUC = 4;		// 网关移入锁成功，通知分享人
	private static final int MSG_SHARE_BINDDAING_SUC = 5;		// 获取设备分享列表成功


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.i(TAG, "---onCreate");
		setContentView(R.layout.activity_gw_import_lock);
		// Read before initData, because the lock filter compares against this SN.
		gwDeviceSn = getIntent().getStringExtra("gwDevice");
		MyLog.i(TAG, "网关地址： " + gwDeviceSn);
		// Created on the main thread before any worker thread starts, so every background result
		// is delivered back to the UI thread.
		myHadler = new MyHadler(this);
		initView();
		initData();
	}

	private void initView(){
		searchBtn= (Button) findViewById(R.id.btn_search);
		backBtn= (Button) findViewById(R.id.btn_back);
		listView = (ListView) findViewById(R.id.listview);
		embellishImage = (ImageView) findViewById(R.id.image_embellish);
		temporarilyNoRl = (RelativeLayout) findViewById(R.id.rl_temporarily_no);
		setImageWH(embellishImage);
		// Enabled only in onItemClick once a valid row has been chosen.
		searchBtn.setEnabled(false);
		backBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	private void initData(){
		lockDevices = getLockDevices(gwDeviceSn);
		MyLog.i(TAG,"lockDevices.size()" + lockDevices.size());
		// With no candidate locks, the placeholder layout replaces the list.
		if (lockDevices.size() <= 0) {
			listView.setVisibility(View.GONE);
			temporarilyNoRl.setVisibility(View.VISIBLE);
		} else {
			temporarilyNoRl.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		myAdp = new MyAdp();
		myAdp.addAll(lockDevices);
		listView.setAdapter(myAdp);
		// Start empty; getSharedUser later replaces both references with freshly filled lists.
		lockShareUsers = new ArrayList<String>();
		gwShareUsers=new ArrayList<String>();
	}

	/**
	 * Sizes the decorative image from half the screen height. For example, on a 1080x1920 screen:
	 * displayHeight=960, margin=960/26=36, width=min(1080,960)=960, height=960/3=320.
	 */
	private void setImageWH(ImageView image){
		//获取屏幕宽度
		Display display = getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		int displayWidth = displaySize.x;				//屏幕宽度
		int displayHeight = displaySize.y /2;			//屏幕高度
		int margin = displayHeight /26;
		int imageWidth = 0;
		if (displayWidth < displayHeight) {
			imageWidth = displayWidth;
		} else {
			imageWidth = displayHeight;
		}
		int imageHeight = displayHeight/3;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
		layoutParams.width = imageWidth;
		layoutParams.height = imageHeight;
		layoutParams.rightMargin = margin;
		layoutParams.leftMargin = margin;
		layoutParams.topMargin = margin;
		image.setLayoutParams(layoutParams);
	}


	/**
	 * 获取绑定指定的网关的门锁设备
	 * @param gwDeviceSn 要绑定的网关SN
	 * @return 返回要绑定网关SN的门锁设备列表
	 */
	private ArrayList<LockDevice> getLockDevices(String gwDeviceSn) {
		ArrayList<LockDevice> lockList = new ArrayList<LockDevice>();
		// Keeps a device only when the gateway SN is non-null, the current user is its master
		// user, it isn't a gateway and its bound-gateway SN is empty. The empty check already
		// implies it isn't bound to this gateway.
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
			if ((gwDeviceSn != null) && (!gwDeviceSn.equals(RunStatus.userInfo.devices.get(i).getBoundGwSn()))
					&& (RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id)
					&& (RunStatus.userInfo.devices.get(i).getType() != ConstantValue.TYPE_GW)
					&& (RunStatus.userInfo.devices.get(i).getBoundGwSn().length() <= 0)) {
				// Copies only address, name, online status, token (stored as IMEI) and feature
				// bits, so later steps that need the full record look it up again in RunStatus by
				// address.
				LockDevice device = new LockDevice();
				device.setDeviceAddr(RunStatus.userInfo.devices.get(i).getAddr());
				device.setDeviceName(RunStatus.userInfo.devices.get(i).getName());
				device.setStatus(RunStatus.userInfo.devices.get(i).getIsOnline());
				device.setUserIMEI(RunStatus.userInfo.devices.get(i).getToken());
				device.setFeature(RunStatus.userInfo.devices.get(i).getFeature());
				lockList.add(device);
			}
		}
		return lockList;
	}

	/**
	 * Picks the confirmation text. A lock with neither Tuya WBRU nor T31 bits gets
	 * gw_binding_delete. A Tuya lock with sharers gets gw_binding_network_delete, and one without
	 * sharers gets gw_binding_network. Confirming shows the waiting dialog and posts the message
	 * that starts the move-in.
	 */
	private void showLockAddDialog() {
		MyLog.i(TAG, " lockDevice.getDeviceAddr() = " + lockDevice.getDeviceAddr());
		String netWorkStr = null;
		if (((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) == 0) && ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) == 0)) {
			netWorkStr = this.getString(R.string.gw_binding_delete);
		} else if ((lockShareUsers != null) && (lockShareUsers.size() > 0)) {
			netWorkStr = this.getString(R.string.gw_binding_network_delete);
		} else {
			netWorkStr = this.getString(R.string.gw_binding_network);
		}
		// Any dialog still showing is closed before the field is pointed at the new one.
		if ((dialog != null) && (dialog.isShowing())) {
			dialog.dismiss();
			dialog.cancel();
		}
		dialog = DialogUtils.get2ButtonDialog(GwImportLockActivity.this, this.getString(R.string.gw_new_binding), netWorkStr,
				this.getString(R.string.cancel), this.getString(R.string.ok),
				null, new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						showWaitingCustomDialog(GwImportLockActivity.this.getString(R.string.operation_wait),true, false);
						mySendEmptyMessage(MSG_SHARE_BINDDAING_LIST_SUC);
					}
				});
		if ((null != dialog) && (!dialog.isShowing())) {
			dialog.show();
			// Not cancelable, so the user has to answer with one of the buttons.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
	}

	/**
	 * Shows the result after a successful move-in. A plain lock gets a single button back to the
	 * gateway detail. A Tuya lock gets "later" (back to the gateway) or "network" (open the lock's
	 * own detail screen).
	 */
	private void showLockAddSucDialog() {
		if ((dialog != null) && (dialog.isShowing())) {
			dialog.dismiss();
			dialog.cancel();
		}
		if ((lockDevices != null) && (lockDevices.size() > 0)) {
			if (((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) == 0) && ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) == 0)) {
				String mes = this.getString(R.string.gw_lock_binding_sucs, lockDevice.getDeviceName());
				dialog = DialogUtils.get1ButtonDialog(GwImportLockActivity.this, this.getString(R.string.gw_lock_binding_suc), mes,
						this.getString(R.string.complete), new DialogUtils.DialogButtonClickListener() {

							@Override
							public void onClick() {
								// getGwPos returns -1 when the gateway SN isn't found in the
								// device list.
								GateWayDetailActivity.startThisActivity(GwImportLockActivity.this, getGwPos(gwDeviceSn));
								GwImportLockActivity.this.finish();
							}
						});
			} else {
				String mes = this.getString(R.string.gw_lock_is_network);
				String netstr = this.getString(R.string.network);
				dialog = DialogUtils.get2ButtonDialog(GwImportLockActivity.this, this.getString(R.string.gw_lock_binding_suc), mes,
						this.getString(R.string.later), netstr, new DialogUtils.DialogButtonClickListener() {
							@Override
							public void onClick() {
								GateWayDetailActivity.startThisActivity(GwImportLockActivity.this, getGwPos(gwDeviceSn));
								GwImportLockActivity.this.finish();
							}
						}, new DialogUtils.DialogButtonClickListener() {
							@Override
							public void onClick() {
								// Index of the lock in RunStatus, matched by address; it stays 0
								// when no address matches. The feature bits are read from that
								// entry, and T31 is tested before WBRU, so a device with both bits
								// opens the T31 screen.
								int deviceposition = 0;
								for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
									if (lockDevice.getDeviceAddr().equals(RunStatus.userInfo.devices.get(i).getAddr())) {
										deviceposition = i;
										break;
									}
								}
								if((RunStatus.userInfo.devices.get(deviceposition).getFeature()&ConstantValue.FEATURE_TUYA_T31) != 0){
									TuyaT31DeviceDetailActivity.startThisActivity(GwImportLockActivity.this,deviceposition, getGwPos(gwDeviceSn), null,null, 0L, false);
								}else if((RunStatus.userInfo.devices.get(deviceposition).getFeature()&ConstantValue.FEATURE_TUYA_WBRU) != 0){
										TuyaWbruDeviceDetailActivity.startThisActivity(GwImportLockActivity.this,deviceposition, getGwPos(gwDeviceSn), false);
									}else {
										DeviceDetailActivity.startThisActivity(GwImportLockActivity.this, deviceposition, getGwPos(gwDeviceSn));
								}
								GwImportLockActivity.this.finish();
							}
						});
			}
		}
		if ((null != dialog) && (!dialog.isShowing())) {
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
	}

	/**
	 * Besides the default back handling, reopens the gateway detail screen; the on-screen back
	 * button only finishes.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GateWayDetailActivity.startThisActivity(GwImportLockActivity.this, getGwPos(gwDeviceSn));
		GwImportLockActivity.this.finish();
	}

	//获取网关设备位置
	private int getGwPos(String gwDeviceSn) {
		if ((gwDeviceSn != null) && (gwDeviceSn.length() > 0)) {
			for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
				if (RunStatus.userInfo.devices.get(i).getAddr().equals(gwDeviceSn)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Posts the gateway and lock SNs to /iot/gw_move_in on a new thread. On status "success" it
	 * refreshes the device list, calls MqttManager.getHeart and posts MSG_GW_MOVE_OUT_SUC.
	 * Otherwise it posts MSG_MODIFY_FAIL with the server code, or with -2.
	 */
	private void gwAddlockDeivce(){
		final HashMap<String, String> parmas = new HashMap<String,String>();
		parmas.put("gateway",gwDeviceSn);
		parmas.put("lock",lockDevice.getDeviceAddr());
		// One Message is built outside the thread; each path below sends it at most once.
		final Message msg = new Message();
		new Thread(){
			public void run() {
				super.run();
				String str = HttpsUtils.sendPostResquest(GwImportLockActivity.this,"/iot/gw_move_in",parmas,"UTF-8");
				MyLog.i(TAG,"PATH_DEVICE_RENAME:"+str);
				if((str != null) && (str.length() > 0)){
					try {
						JSONObject jsonObject = new JSONObject(str);
						if((jsonObject != null) && (jsonObject.has("status"))){
							if("success".equals(jsonObject.getString("status"))){
								// Called before the success message is posted, ahead of the
								// handler and dialog code that look devices up in RunStatus.
								HttpsUtils.updateRunStatusUserInfoDevices(GwImportLockActivity.this);
								MqttManager.getInstance().getHeart();
								mySendEmptyMessage(MSG_GW_MOVE_OUT_SUC);
							} else {
								// getInt throws JSONException when "code" is absent; the catch
								// below then reports -2.
								int error = jsonObject.getInt("code");
								msg.what = MSG_MODIFY_FAIL;
								msg.arg1 =  error;
								mySendMessage(msg);
								MyLog.e(TAG, "修改名称失败，错误码：" + error);
							}
						}else {
							msg.what = MSG_MODIFY_FAIL;
							msg.arg1 =  -2;
							mySendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						msg.what = MSG_MODIFY_FAIL;
						msg.arg1 =  -2;
						mySendMessage(msg);
					}
				} else {
					msg.what = MSG_MODIFY_FAIL;
					msg.arg1 =  -2;
					mySendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Finds the cached Tuya bean for this SN without breaking out of the loop, so the last match
	 * wins. It then dismisses that Tuya home. Success drops the bean from the cache and continues
	 * with the move-in. For the two listed error codes the move-in still goes ahead; any other
	 * error becomes MSG_TUYA_ERROR.
	 */
	private void unbindDevFromTuyaAndDelete(final long homeId,String deviceSN) {
		int time = -1;
		for (int i = 0; (null != RunStatus.userInfo.tuyaHjjdDevBeans) && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
			if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(deviceSN)) {
				time = i;
			}
		}
		// Copied into a final local so the callback can use it.
		final int index = time;
		TuyaHomeSdk.newHomeInstance(homeId).dismissHome(new IResultCallback() {
			@Override
			public void onSuccess() {
				// index is -1 when no bean matched, and then the cache is left unchanged.
				if(index >= 0) {
					RunStatus.userInfo.tuyaHjjdDevBeans.remove(index);
				}
				MyLog.i(TAG, "直接移除tuya家庭成功 homeId = " + homeId);
				gwAddlockDeivce();
			}

			@Override
			public void onError(String code, String error) {
				MyLog.i(TAG, "直接移除tuya家庭失败 homeId = " + homeId + " code= " + code + " error = " + error);
				if (code.equals("11002") || code.equals("PERMISSION_DENIED")) {		//该用户是涂鸦家庭的非管理员，则跳过移除家庭，直接移入网关
					gwAddlockDeivce();
				} else {
					Message message = new Message();					// 涂鸦SDK返回错误
					message.what = MSG_TUYA_ERROR;
					message.obj = error;
					mySendMessage(message);
				}
			}
		});
	}

	/**
	 * Posts type=true to /iot/share_devicelist and scans "deivcelist". Entries whose "sn" equals
	 * the lock address add their "user" to the lock list, and entries matching the gateway SN add
	 * theirs to the gateway list. For example, with lock L1 and gateway G1, entries
	 * {L1,a},{G1,a},{G1,b} give lock [a] and gateway [a,b].
	 */
	private void getSharedUser() {
		final HashMap<String, String> parmas = new HashMap<String, String>();
		parmas.put("type", String.valueOf(true));
		// Captured at start so the worker thread compares against the lock chosen when the request
		// began.
		final LockDevice device = lockDevice;
		final ArrayList<String> lockUsers = new ArrayList<String>();
		final ArrayList<String> gwUsers = new ArrayList<String>();
		new Thread() {
			@Override
			public void run() {
				super.run();
				String str = HttpsUtils.sendPostResquest(GwImportLockActivity.this, "/iot/share_devicelist", parmas, "UTF-8");
				MyLog.i(TAG, "str-->" + str);
				if((str != null) && (str.length() > 0)){
					try {
						JSONObject jsonObject = new JSONObject(str);
						// getString throws when "status" is missing, which lands in the catch and
						// reports -2.
						if ("success".equals(jsonObject.getString("status"))) {
							JSONArray deivceList = jsonObject.getJSONArray("deivcelist");
							if ((deivceList != null) && (deivceList.length() > 0)) {
								for (int i = 0; i < deivceList.length(); i++) {
									JSONObject jsonObject1 = deivceList.getJSONObject(i);
									if (jsonObject1.has("sn")) {
										String sn = jsonObject1.getString("sn");
										if ((device != null) && sn.equals(device.getDeviceAddr())){
											if (jsonObject1.has("user")) {
												lockUsers.add(jsonObject1.getString("user"));
											}
										}
										if (sn.equals(gwDeviceSn)){
											if (jsonObject1.has("user")) {
												gwUsers.add(jsonObject1.getString("user"));
											}
										}
									}
								}
								MyLog.i(TAG, "获取分享设备列表为：deivceList=" + deivceList);
							} else {
								MyLog.i(TAG, "获取分享设备列表为空：deivceList=" + deivceList);
							}
							// Fields are replaced only on success, so a failed request leaves the
							// previous lists in place.
							lockShareUsers = lockUsers;
							gwShareUsers = gwUsers;
							mySendEmptyMessage(MSG_SHARE_BINDDAING_SUC);
						} else if (jsonObject.has("code")) {
							int error = Integer.valueOf(jsonObject.getString("code"));
							Message message = new Message();
							message.what = MSG_MODIFY_FAIL;
							message.arg1 = error;
							mySendMessage(message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = MSG_MODIFY_FAIL;
						message.arg1 = -2;
						mySendMessage(message);
					}
				} else {
					Message message = new Message();
					message.what = MSG_MODIFY_FAIL;
					message.arg1 = -2;
					mySendMessage(message);
					MyLog.i(TAG, "获取分享设备列表失败：res=" + str);
				}
			}
		}.start();
	}

	/**
	 * Returns the Tuya home id of the first cached bean with this SN. It returns 0 for a null or
	 * empty SN, a null cache or no match, and the handler then skips the Tuya step.
	 */
	private long getTuyaHomeid(String deviceSN) {
		for (int i = 0; (null != deviceSN) && (deviceSN.length() > 0) && (null != RunStatus.userInfo.tuyaHjjdDevBeans) &&
			(i < RunStatus.userInfo.tuyaHjjdDevBeans.size()); i++){
			if(deviceSN.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
				return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
			}
		}
		return 0;
	}

	/**
	 * 判断有无绑定作为网关的分享人，有的话，通知移入网关的成功通知作为设备的分享人，没有的话，通知执行成功通知作为设备的分享人
	 */
	private void notifyShareUers() {
		// 既作为门锁的分享人，又作为网关的分享人的，只通知其作为网关的分享
		if ((lockShareUsers != null) && (lockShareUsers.size() > 0) && (gwShareUsers != null) && (gwShareUsers.size() > 0)) {
			// A user who shares both the lock and the gateway gets only the gateway update. A
			// lock-only sharer gets the unbind notice. Gateway-only sharers are notified here once
			// each after the lock sharers.
			boolean lockFlag = false;
			// Each lock sharer who also shares the gateway gets the gateway update; every other
			// lock sharer gets the unbind notice.
			for (int i = 0; i < lockShareUsers.size(); i++) {
				if (isSharingRelationship(lockShareUsers.get(i))) {
					notificationGw(lockShareUsers.get(i));
				} else {
					notificationLock(lockShareUsers.get(i));
					lockFlag = true;
				}
			}
			if (lockFlag || (gwShareUsers != null)) {
				// Removes from the gateway list everyone who also shares the lock. After each
				// removal, i steps back so the element that moved into slot i is checked too. For
				// example, gateway [a,b,a] and lock [a] leave [b].
				for (int i = 0; (gwShareUsers != null) && (gwShareUsers.size() > 0) && (i < gwShareUsers.size()); i++) {
					if(lockShareUsers.contains(gwShareUsers.get(i))) {
						gwShareUsers.remove(i);
						i -= 1;
					}
				}
				if(gwShareUsers != null){
					// A HashSet drops duplicate gateway sharers; after refilling, the order
					// follows set iteration, not the server order.
					HashSet<String> uniqueSharers = new HashSet<String>(gwShareUsers);
					gwShareUsers.clear();
					gwShareUsers.addAll(uniqueSharers);
					for (int i = 0; (gwShareUsers != null) && (i < gwShareUsers.size()); i++) {
						notificationGw(gwShareUsers.get(i));
					}
				}
			}
		} else {
			// At most one list is non-empty here: all lock sharers get the unbind notice, or else
			// all gateway sharers get the update.
			if ((lockShareUsers != null) && (lockShareUsers.size() > 0)) {
				for (int i = 0; i < lockShareUsers.size(); i++) {
					notificationLock(lockShareUsers.get(i));
				}
			} else if ((gwShareUsers != null) && (gwShareUsers.size() > 0)) {
				for (int i = 0; i < gwShareUsers.size(); i++) {
					notificationGw(gwShareUsers.get(i));
				}
			}
		}
	}

	/**
	 * Sends the unbind content for the selected lock's address to the user's unbind topic; needs
	 * lockDevice to be set.
	 */
	private void notificationLock(String user) {
		MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(user), MqttUtils.getContentUnbind(lockDevice.getDeviceAddr()));
	}

	/**
	 * Sends the update-data content carrying the gateway SN to the user's update topic.
	 */
	private void notificationGw(String user) {
		MqttManager.getInstance().noticfication(MqttUtils.getAppUpdateData(user), MqttUtils.getContentAppUpdateData(gwDeviceSn));
	}

	/**
	 * In notifyShareUers this runs before gateway sharers who also share the lock are pruned, so
	 * those users still count as gateway sharers.
	 */
	private boolean isSharingRelationship(String user) {
		if (gwShareUsers.contains(user)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Both send helpers are called from worker threads and skip sending when no handler exists.
	 */
	private void mySendMessage(Message msg){
		if(myHadler != null) {
			myHadler.sendMessage(msg);
		}
	}

	private void mySendEmptyMessage(int what){
		if(myHadler != null) {
			myHadler.sendEmptyMessage(what);
		}
	}

	/**
	 * Closes any open dialog and empties both share lists before the default teardown.
	 */
	@Override
	protected void onDestroy() {
		if ((dialog != null) && (dialog.isShowing())) {
			dialog.dismiss();
			dialog.cancel();
		}
		if (lockShareUsers != null) {
			lockShareUsers.clear();
		}
		if (gwShareUsers != null) {
			gwShareUsers.clear();
		}
		super.onDestroy();
	}

	/**
	 * Holds the activity weakly, so pending messages don't keep a destroyed activity alive; a
	 * cleared reference drops the message.
	 */
	private static class MyHadler extends Handler{
		WeakReference<GwImportLockActivity> activityRef=null;
		public MyHadler(GwImportLockActivity activity) {
			activityRef = new WeakReference<GwImportLockActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}
			// While finishing, only move-in success is still handled, so sharers are notified even
			// after the user has left; other messages are dropped.
			if (activityRef.get().isFinishing()) {
				if (msg.what == MSG_GW_MOVE_OUT_SUC) {
					activityRef.get().notifyShareUers();
				}
				return;
			}
			switch (msg.what){
				case MSG_MODIFY_FAIL:
					activityRef.get().dismissProgressDrawableDialog();
					// A code of 0 closes the progress dialog without a toast.
					if (msg.arg1 != 0) {
						activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
					}
					break;
				case MSG_TUYA_ERROR:
					activityRef.get().dismissProgressDrawableDialog();
					activityRef.get().showToast(activityRef.get(), String.valueOf(msg.obj));
					break;
				// Starts the move-in: with a cached Tuya home id above 0 the home is dismissed
				// first, otherwise the gateway endpoint is called directly.
				case MSG_SHARE_BINDDAING_LIST_SUC:
					long hometid = activityRef.get().getTuyaHomeid(activityRef.get().lockDevice.getDeviceAddr());
					MyLog.i(TAG,"移出网关的锁  homeid = " + hometid);
					if (hometid > 0) {
						activityRef.get().unbindDevFromTuyaAndDelete(hometid,activityRef.get().lockDevice.getDeviceAddr());
					} else {
						activityRef.get().gwAddlockDeivce();
					}
					break;
				case MSG_GW_MOVE_OUT_SUC:
					activityRef.get().dismissProgressDrawableDialog();
					MyLog.i(TAG, "移入网关成功");
					activityRef.get().notifyShareUers();
					activityRef.get().showLockAddSucDialog();
					break;
				// With share lists loaded, a confirmation dialog is needed when the lock has
				// sharers or carries a Tuya WBRU or T31 bit. For example, a plain lock with no
				// sharers skips the dialog and starts the move-in at once.
				case MSG_SHARE_BINDDAING_SUC:
					MyLog.i(TAG, "shareUsers.size() = " + activityRef.get().lockShareUsers.size());
					if (((activityRef.get().lockShareUsers != null) && (activityRef.get().lockShareUsers.size() > 0)) ||
							((activityRef.get().lockDevice.getFeature()&ConstantValue.FEATURE_TUYA_WBRU) != 0) ||
							((activityRef.get().lockDevice.getFeature()&ConstantValue.FEATURE_TUYA_T31) != 0)) {
						activityRef.get().showLockAddDialog();
					} else {
						activityRef.get().showWaitingCustomDialog(activityRef.get().getString(R.string.operation_wait),true, false);
						// Uses the handler's own send, bypassing the activity's null-checking
						// helper.
						sendEmptyMessage(MSG_SHARE_BINDDAING_LIST_SUC);
					}
					break;
			}
		}
	}

	/**
	 * Starts empty and is filled by initData through addAll; rows use the item layout held in
	 * resource.
	 */
	private class MyAdp extends ArrayAdapter<LockDevice> {
		private LayoutInflater inflater = null;
		private int resource = R.layout.item_gw_binding_lock_device;

		public MyAdp() {
			super(GwImportLockActivity.this, R.layout.item_gw_binding_lock_device);
			inflater = LayoutInflater.from(GwImportLockActivity.this);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MyLog.i(TAG, "内部 View 下标 position = " + position);
			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);
			}
			TextView deviceAddrText = (TextView) convertView.findViewById(R.id.tv_addr);
			TextView deviceNameText = (TextView) convertView.findViewById(R.id.tv_bottom_title);
			View underlineView = convertView.findViewById(R.id.view_underline);
			ImageView view_delete_lock = (ImageView) convertView.findViewById(R.id.view_delete_lock);

			if (lockDevices != null) {
				// tv_addr shows the device name and tv_bottom_title shows the address.
				deviceAddrText.setText(lockDevices.get(position).getDeviceName());
				deviceNameText.setText(lockDevices.get(position).getDeviceAddr());
				// With more than one lock, every row shows its underline; a single row hides it.
				if (lockDevices.size() > 1) {
					underlineView.setVisibility(View.VISIBLE);
				} else {
					underlineView.setVisibility(View.GONE);
				}
			}
			// notifyDataSetChanged in onItemClick redraws the rows so only the selected one shows
			// the marker.
			if (lockPosition != position) {
				view_delete_lock.setVisibility(View.GONE);
			} else {
				view_delete_lock.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Finishes without reopening the gateway detail, unlike onBackPressed.
			case R.id.btn_back:
				GwImportLockActivity.this.finish();
				break;
			// Acts as the confirm button: stores the selected lock and fetches share lists; it
			// does nothing until a row has been chosen.
			case R.id.btn_search:
				if ((lockDevices != null) && (lockDevices.size() > 0) && (lockPosition > -1)) {
					lockDevice = lockDevices.get(lockPosition);
					getSharedUser();
				}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> ad, View v, int position, long id) {
		MyLog.i(TAG ,"onItemClick");
		// Positions at or beyond the list size are only logged, leaving the selection and button
		// unchanged.
		if (position < lockDevices.size()) {
			MyLog.i(TAG,"position = " + position);
			lockPosition = position;
			myAdp.notifyDataSetChanged();
			searchBtn.setEnabled(true);
		} else {
			MyLog.e(TAG,"锁列表异常，position=" + position + ",lockDevices.size()=" + lockDevices.size());
		}
	}
}
