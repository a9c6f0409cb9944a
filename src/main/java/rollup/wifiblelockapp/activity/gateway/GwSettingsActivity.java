/*
 * Shows a gateway's model, address, version, name and current Wi-Fi, and runs its removal from the
 * account. On start it asks the gateway over MQTT for its Wi-Fi name and RSSI, and sends one more
 * query two seconds later unless a reply has already come back through mqttUpdate. Removal runs in
 * stages: a confirm dialog, then a background fetch of the users this gateway is shared with, then
 * startUnbindPro. startUnbindPro picks a route from two facts: whether this account owns the
 * gateway, and whether its address has a Tuya home id. The routes are leave the Tuya home, dismiss
 * the Tuya home, or a plain HTTP unbind or share delete. Background threads and SDK callbacks
 * report back as MyHandler messages, which close dialogs, show toasts and finish the activity on
 * the main thread.
 */
package rollup.wifiblelockapp.activity.gateway;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.activity.ShareListActivity;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 网关设置，含修改网关所在Wi-Fi、分享网关、删除网关
 */

public class GwSettingsActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = GwSettingsActivity.class.getSimpleName();
    /**
     * RSSI bounds for calculateSignalLevel: a reading at or below MIN_RSSI maps to level 0, and
     * one at or above MAX_RSSI maps to the top level.
     */
    private final int MIN_RSSI = -100;
    private final int MAX_RSSI = -55;

    private Button backBtn = null;
    private Button deleteBtn = null;
    private Button wifiBtn = null;
    private RelativeLayout shareRl = null;
    private RelativeLayout wifiNameRl = null;
    private RelativeLayout wifiSignRl = null;
    private TextView wifiNameTv = null;
    private ImageView wifiSignView = null;
    private TextView modelTv = null;
    private TextView addrTv = null;
    private TextView versionTv = null;
    private TextView gwNameTv = null;

    private UserDevice userDevice = null;
    private MyHandler myHandler = null;

    /**
     * Last Wi-Fi name and RSSI parsed from a "query" reply in mqttUpdate, read by updateWifiShow.
     * An RSSI of 0 means no reading yet, so the signal icon is left as it was.
     */
    private String wifiName = "";
    private int wifiRssi = 0;

    /**
     * Token captured in onCreate; after a successful unbind it builds the two topics that are
     * cleared from MqttManager.
     */
    private String oldToken = null;

    /**
     * MyHandler message codes. The failure codes carry an error code in arg1, which the handler
     * turns into text through ErrorCode; an arg1 of 0 falls back to the generic error_tuya string.
     */
    private static final int MSG_HTTP_UNBIND_SUC = 1;
    private static final int MSG_HTTP_UNBIND_FAIL = 2;
    private static final int MSG_WIFI_MODE_SUC = 3;
    private static final int MSG_WIFI_MODE_FAIL = 4;
    private static final int MSG_UPDATE_WIFIINFO = 5;
    private static final int MSG_TUYA_ERROR = 6;
    private static final int MSG_SHARE_DEVICE_DELETE_SUC = 10;
    private static final int MSG_SHARE_DEVICE_LIST_SUC = 11;
    private static final int MSG_SHARE_DEVICE_LIST_FAIL = 12;    //有参数，用于提示错误码
    /**
     * Posted two seconds after the first Wi-Fi query to send it once more. It is removed when a
     * reply arrives, in onStop, and in onDestroy.
     */
    private static final int MSG_MQTT_SEND_REQUEST_TIME = 13;

    //分享设备用户列表
    private ArrayList<String> shareUsers = null;

    //弹框类
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gw_settings);
        // The activity needs a UserDevice extra under "device"; without it userDevice is null and
        // the next line throws.
        userDevice = getIntent().getParcelableExtra("device");
        oldToken = userDevice.getToken();
        initView();
        setListener();
        myHandler = new MyHandler(this);
        if(shareUsers != null && shareUsers.size()>0){
            shareUsers.clear();
            shareUsers = null;
        }
        // Filled by getSharedUser and read by notifyShareUers after a successful owner unbind.
        shareUsers = new ArrayList<String>();
    }

    private void initView(){
        backBtn = (Button) findViewById(R.id.btn_back);
        deleteBtn = (Button) findViewById(R.id.btn_delete);
        wifiBtn = (Button) findViewById(R.id.btn_update_net);
        shareRl = (RelativeLayout) findViewById(R.id.rl_share);
        wifiNameRl = (RelativeLayout) findViewById(R.id.rl_wifi_name);
        wifiSignRl = (RelativeLayout) findViewById(R.id.rl_wifi_sign);
        wifiNameTv = (TextView) findViewById(R.id.tv_wifi_name);
        wifiSignView = (ImageView) findViewById(R.id.view_wifi_sign);
        modelTv = (TextView) findViewById(R.id.tv_model);
        addrTv = (TextView) findViewById(R.id.tv_addr);
        versionTv = (TextView) findViewById(R.id.tv_version);
        gwNameTv = (TextView) findViewById(R.id.tv_gw_name);
    }

    private void updateView(){
        // When the gateway was shared to this account rather than owned by it, the share row is
        // hidden.
        if(isSharedDev()){
            shareRl.setVisibility(View.GONE);
        }

        // A positive return from sendMqttRequest schedules a single retry; MSG_UPDATE_WIFIINFO
        // cancels it if the reply comes first.
        int ret = MqttManager.getInstance().sendMqttRequest(userDevice.getToken(), "/request/info",
                MqttUtils.getContentQueryWifiInfo(userDevice.getAddr()));
        if(ret>0 && myHandler != null){
            myHandler.sendEmptyMessageDelayed(MSG_MQTT_SEND_REQUEST_TIME, 2000);
        }

        // Resets the Wi-Fi rows on every start, so the old name is blank until a new reply
        // arrives. The signal icon keeps its last level.
        wifiNameRl.setBackgroundColor(getResources().getColor(R.color.white));
        wifiSignRl.setBackgroundColor(getResources().getColor(R.color.white));
        wifiNameTv.setText("");
        wifiSignView.setVisibility(View.VISIBLE);
        wifiNameRl.setVisibility(View.VISIBLE);
        wifiSignRl.setVisibility(View.VISIBLE);
        wifiBtn.setVisibility(View.VISIBLE);
        modelTv.setText(userDevice.getDeviceModel());
        addrTv.setText(userDevice.getAddr());
        versionTv.setText(userDevice.getDeviceVersion());
        gwNameTv.setText(userDevice.getName());
    }

    @Override
    protected void onStart() {
        // Runs on every start, including the return from the Wi-Fi update or share screens, so the
        // Wi-Fi query is sent again each time.
        updateView();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Drops the pending retry so no query goes out while the screen is not visible.
        if(myHandler != null){
            myHandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
        }
        super.onStop();
    }

    private boolean isSharedDev(){
        // Any mismatch between the device's master user id and the logged-in user's id counts as a
        // shared device.
        if(userDevice.getMasterUserId() != RunStatus.userInfo.id)
            return true;
        else
            return false;
    }

    /**
     * 获取所有分享设备用户列表，用于发送消息
     */
    private void getSharedUser() {
        // The HTTP call runs off the main thread. On "success" it adds the "user" of each entry
        // whose "sn" equals this gateway's address. It then posts MSG_SHARE_DEVICE_LIST_SUC even
        // when no entry matches, so removal still goes ahead.
        new Thread(){
            @Override
            public void run() {
                super.run();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("type", String.valueOf(true));
                String str = HttpsUtils.sendPostResquest(GwSettingsActivity.this, "/iot/share_devicelist", params, "UTF-8");
                MyLog.i(TAG, "str-->" + str);
                if(str != null && str.length() > 0){
                    try {
                        JSONObject json = new JSONObject(str);
                        String status = json.getString("status");
                        if ("success".equals(status)) {
                            // The key spelling "deivcelist" has to match the field name in the
                            // server's reply.
                            JSONArray deivceList = json.getJSONArray("deivcelist");
                            if (deivceList != null && deivceList.length() > 0) {
                                for (int i = 0; i < deivceList.length(); i++) {
                                    JSONObject deivce = deivceList.getJSONObject(i);
                                    if (deivce.has("sn")) {
                                        if (deivce.getString("sn").equals(userDevice.getAddr()))
                                            shareUsers.add(deivce.getString("user"));
                                    }
                                }
                                MyLog.i(TAG, "获取分享设备列表为：deivceList="+deivceList);
                                mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
                            }else {
                                MyLog.i(TAG, "获取分享设备列表为空：deivceList="+deivceList);
                                mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
                            }
                        } else {
                            if (json.has("code")) {
                                // The server's "code" string is parsed into arg1 so the handler
                                // can look up its message.
                                int errorCode = Integer.valueOf(json.getString("code"));
                                Message msg = new Message();
                                msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                                msg.arg1 = errorCode;
                                mySendMessage(msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                        // -2 is the code used for replies that are empty or not valid JSON.
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                    MyLog.i(TAG, "获取分享设备列表失败：res="+str);
                }
            }
        }.start();
    }

    private void updateWifiShow(){
        // An empty name leaves the previous text in place, and an RSSI of 0 is treated as no
        // reading.
        if(wifiName != null && wifiName.length()>0) {
            wifiNameTv.setText(wifiName);
        }
        if(wifiRssi == 0)
            return;
        // Five levels give 0..4 for the image's level list. For example, -80 gives (20*4)/45 =
        // 1.78, truncated to 1.
        int level = calculateSignalLevel(wifiRssi, 5);
        wifiSignView.setImageLevel(level);
    }

    private void setListener(){
        backBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        wifiBtn.setOnClickListener(this);
        shareRl.setOnClickListener(this);
    }

    /**
     * Owner unbind over HTTP on a background thread. On success it clears the gateway's two MQTT
     * topics, deletes local media of bound devices, refreshes the device list and the heartbeat,
     * and only then posts MSG_HTTP_UNBIND_SUC. The handler then notifies shared users and
     * finishes.
     */
    private void unbindToRuby() {
        new Thread(){
            @Override
            public void run() {
                super.run();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("device", userDevice.getAddr());
                String str = HttpsUtils.sendPostResquest(GwSettingsActivity.this, "/iot/unbind", params, "UTF-8");
                MyLog.i(TAG, "unbindToRuby res="+str);
                if(str != null && str.length() > 0){
                    try {
                        JSONObject json = new JSONObject(str);
                        if(json.has("status")) {
                            String status = json.getString("status");
                            if ("success".equals(status)) {
                                MqttManager.getInstance().clearTopic(MqttUtils.getTopic(oldToken, "/device/urc"));
                                MqttManager.getInstance().clearTopic(MqttUtils.getTopic(oldToken, "/respons/info"));
                                // deleteMedia runs before the device list is refreshed because it
                                // finds bound devices in RunStatus.userInfo.devices, which the
                                // refresh may replace.
                                deleteMedia();
                                HttpsUtils.updateRunStatusUserInfoDevices(GwSettingsActivity.this);
                                MqttManager.getInstance().getHeart();
                                mySendEmptyMessage(MSG_HTTP_UNBIND_SUC);
                            } else {
                                if (json.has("code")) {
                                    int errorCode = Integer.valueOf(json.getString("code"));
                                    Message msg = new Message();
                                    msg.what = MSG_HTTP_UNBIND_FAIL;
                                    msg.arg1 = errorCode;
                                    mySendMessage(msg);
                                } else {
                                    sendUnbindFail(-2);
                                }
                            }
                        } else {
                            sendUnbindFail(-2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendUnbindFail(-2);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MSG_HTTP_UNBIND_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * For each device bound to this gateway, deletes the media folder named by its address without
     * colons ("AA:BB" becomes "AABB"). Only when the folder delete succeeds are its media entries
     * and message records removed as well.
     */
    private void deleteMedia(){
        //根据网关，找出所有关联设备，删除他们的文件名
        for(int i=0;RunStatus.userInfo.devices!=null&&i<RunStatus.userInfo.devices.size();i++){
            if(RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(userDevice.getAddr())) {
                String sn = RunStatus.userInfo.devices.get(i).getAddr().replace(":", "");  //磁卡机sn
                String devAddr = RunStatus.userInfo.devices.get(i).getAddr();

                //删除相互关联的设备和网关的图片
                String filePath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + sn + "/";
                MyLog.i(TAG, "filePath = " + filePath);
                boolean flag = Utils.deleteDirectory(filePath);
                if(flag){
                    //删除相册记录和文字记录
                    MyLog.i(TAG, "删除本地相册记录成功 = " + sn);
                    Utils.deleteTuyaMedia(this, sn);
                    Utils.deleteMsgRecord(this, devAddr);
                }else {
                    MyLog.i(TAG, "删除本地相册记录失败 = " + sn);
                }
            }
        }
    }

    //开始解绑流程
    private void startUnbindPro(){

        //通过home id判断是否为涂鸦类型设备
        long homeId = getTuyaHomeid(userDevice.getAddr());

        //分享设备
        if(isSharedDev()){
            //分享者，即网关主账号
            String cmdUser = null;
            // Looks up the sharer in the device list; if several entries match, the last one wins,
            // and if none match, cmdUser stays null.
            for(int i=0;i<RunStatus.userInfo.devices.size();i++){
                if(userDevice.getAddr().equals(RunStatus.userInfo.devices.get(i).getAddr()))
                    cmdUser = RunStatus.userInfo.devices.get(i).getShareOwner();
            }

            // A shared Tuya gateway first leaves the home and then deletes the share; any other
            // shared gateway only deletes the share.
            if(homeId > 0){
                //是涂鸦类型设备且为被分享设备，则退出当前家庭
                MyLog.i(TAG, "是涂鸦类型设备，且为被分享设备，退出当前家庭 homeid = "+homeId);
                exitTuyaHomeAndDelete(homeId,userDevice.getAddr(),cmdUser);
            }else {
                MyLog.i(TAG, "不是涂鸦类型设备");
                deviceDelete(userDevice.getAddr(),cmdUser);
            }

        }else {
            // For an owned gateway, a positive home id dismisses the Tuya home first; unbindToRuby
            // runs in both cases.
            if(homeId > 0){
                //是涂鸦类型设备
                MyLog.i(TAG, "是涂鸦类型设备");
                unbindDevFromTuyaAndDelete(homeId);
            }else
                //不是涂鸦类型设备,发送删除
                unbindToRuby();
        }
    }

    /**
     * Warns with a different text when devices are still bound to this gateway. Confirming checks
     * the network, shows the waiting dialog and fetches shared users; the success message of that
     * fetch is what calls startUnbindPro.
     */
    private void unbindCheck(){
        String content;
        if (isGwExistLock()){
            content = getString(R.string.gw_delete_lock);
        }else {
            content = getString(R.string.gw_delete);
        }

		// Closes any dialog still showing, so the field holds only the current one, which
		// onDestroy dismisses.
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
        dialog = DialogUtils.get2ButtonDialog(this,
                getString(R.string.tip), content, getString(R.string.cancel),
                getString(R.string.ok), null,
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        if (Utils.IsHaveInternet(GwSettingsActivity.this)){
                            showWaitingDialog();
                            // Cleared before each fetch so a repeated confirm does not add the
                            // same users twice.
                            shareUsers.clear();
                            getSharedUser();
                        }else{
                            showToast(GwSettingsActivity.this, getString(R.string.net_unavailable));
                        }
                    }
                });
        dialog.show();
    }

    /***
     * 判断网关下面是否还有磁卡机
     * @return
     */
    private boolean isGwExistLock(){
        // True when at least one device's bound gateway sn equals this gateway's address.
        int num = 0;
        if (userDevice != null){
            for (int i = 0; i< RunStatus.userInfo.devices.size(); i++){
                if(userDevice.getAddr().equals(RunStatus.userInfo.devices.get(i).getBoundGwSn())){
                    num++;
                }
            }
        }
        if (num>0){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 通过sn获取是否为涂鸦类型设备,涂鸦的home id
     * @param device 设备sn
     * @return 返回0表示不是涂鸦类型设备
     */
    private long getTuyaHomeid(String device){
        // Linear search by sn that returns the first match's home id. It returns 0 when the list
        // is null or nothing matches, and callers treat 0 as not a Tuya device.
        MyLog.i(TAG, "device = "+device);
        for(int i=0;RunStatus.userInfo.tuyaHjjdDevBeans != null && i<RunStatus.userInfo.tuyaHjjdDevBeans.size();i++){
            if(device.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }
        return 0;
    }

    /**
     * 删除分享设备
     * @param device        设备sn
     * @param user          分享者
     */
    private void deviceDelete(final String device, final String user){
        // Deletes a share on the server, sending type=false, the gateway address and the sharer.
        // Success cleans local media, refreshes devices and the heartbeat, and posts
        // MSG_SHARE_DEVICE_DELETE_SUC. Failures reuse MSG_HTTP_UNBIND_FAIL, so they show the same
        // toast as an owner unbind failure.
        new Thread() {
            @Override
            public void run() {
                //被分享者，删除分享设备，更新用户数据，提示成功，finish

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("type", String.valueOf(false));
                params.put("device", device);
                params.put("user", user);
                String str = HttpsUtils.sendPostResquest(GwSettingsActivity.this, "/iot/delete_share", params, "UTF-8");
                if(str != null && str.length() > 0){
                    try {
                        JSONObject json = new JSONObject(str);
                        if(json.has("status")){
                            String status = json.getString("status");
                            // For two Strings, contentEquals compares the same characters as
                            // equals would.
                            if ("success".contentEquals(status)){
                                deleteMedia();
                                HttpsUtils.updateRunStatusUserInfoDevices(GwSettingsActivity.this);
                                MqttManager.getInstance().getHeart();
                                mySendEmptyMessage(MSG_SHARE_DEVICE_DELETE_SUC);
                                MyLog.i(TAG, "删除分享设备成功：res="+str);
                            } else {
                                if (json.has("code")) {
                                    int errorCode = Integer.valueOf(json.getString("code"));
                                    Message msg = new Message();
                                    msg.what = MSG_HTTP_UNBIND_FAIL;
                                    msg.arg1 = errorCode;
                                    mySendMessage(msg);
                                    MyLog.i(TAG, "删除分享设备失败：res="+str);
                                } else {
                                    sendUnbindFail(-2);
                                }
                            }
                        } else {
                            sendUnbindFail(-2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendUnbindFail(-2);
                    }
                }else {
                    Message msg = new Message();
                    msg.what = MSG_HTTP_UNBIND_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                    MyLog.i(TAG, "删除分享设备失败：res="+str);
                }
            }
        }.start();
    }

    // 退出涂鸦家庭，然后删除rubybox数据
    private void exitTuyaHomeAndDelete(long homeId, final String device, final String user){
        //通过涂鸦获取该家庭成员列表，找到当前账号则移除该成员，再删除ruby数据
        final String account = RunStatus.userInfo.tuyaAcc;
        // Queries the home's members and removes the one whose account equals the stored Tuya
        // account; only after that removal succeeds is the share deleted. With no matching member
        // the share is deleted at once. A PERMISSION_DENIED error from the query also goes on to
        // deletion; any other error posts MSG_TUYA_ERROR.
        MyLog.i(TAG, "成员账号 = "+account);
        TuyaHomeSdk.getMemberInstance().queryMemberList(homeId, new ITuyaGetMemberListCallback() {
            @Override
            public void onSuccess(List<MemberBean> list) {
                for(int i=0;list != null && i<list.size();i++){
                    if(list.get(i).getAccount().equals(account)){
                        TuyaHomeSdk.getMemberInstance().removeMember(list.get(i).getMemberId(), new IResultCallback() {
                            @Override
                            public void onError(String code, String error) {
                                MyLog.i(TAG, "code = "+code +" error = "+error);
                                mySendEmptyMessage(MSG_TUYA_ERROR); //提示错误信息
                                MyLog.i(TAG, "删除该成员失败");
                            }
                            @Override
                            public void onSuccess() {
                                MyLog.i(TAG, "删除该成员成功，正在删除ruby数据");
                                deviceDelete(device,user);
                            }
                        });
                        // Returning here stops the fall-through call below; deviceDelete then runs
                        // only from the removeMember success callback.
                        return;
                    }
                }
                deviceDelete(device,user);
            }

            @Override
            public void onError(String code, String error) {
                if(code.equals("PERMISSION_DENIED")){
                    deviceDelete(device,user);
                }else
                    mySendEmptyMessage(MSG_TUYA_ERROR);
            }
        });
    }

    //解散涂鸦家庭，然后删除rubybox数据
    private void unbindDevFromTuyaAndDelete(long homeId){
        //无论解散家庭是否成功，都通知rubyBox删除数据
        TuyaHomeSdk.newHomeInstance(homeId).dismissHome(new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                MyLog.i(TAG, "移出家庭失败");
                unbindToRuby();
            }

            @Override
            public void onSuccess() {
                MyLog.i(TAG, "移出家庭成功");
                unbindToRuby();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears every message still queued, including the Wi-Fi retry, before the activity is
        // destroyed.
        if(shareUsers != null && shareUsers.size()>0){
            shareUsers.clear();
            shareUsers = null;
        }
        if(myHandler != null){
            myHandler.removeCallbacksAndMessages(null);
        }
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_delete:
                unbindCheck();
                break;
            // Opens the gateway guide in Wi-Fi update mode; on return, onStart queries the Wi-Fi
            // info again.
            case R.id.btn_update_net:
                Intent intent = new Intent(GwSettingsActivity.this, GuideGatewayActivity.class);
                intent.putExtra("isUpdateWifi", true);
                startActivity(intent);
                break;
            case R.id.rl_share:
                // Opens the share list for this gateway's address.
                Intent intent2 = new Intent(GwSettingsActivity.this, ShareListActivity.class);
                intent2.putExtra("addr", userDevice.getAddr());
                intent2.putExtra("isGeBlDevice", true);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

    /**
     * Topic is not checked, so any JSON payload with a "mode" field is handled here. A "query"
     * reply stores the name and RSSI and posts MSG_UPDATE_WIFIINFO; a "blufi" reply posts success
     * or failure by its status. Views are updated only through the handler, and non-JSON payloads
     * are only logged.
     */
    @Override
    public void mqttUpdate(String topic, String result) {
        super.mqttUpdate(topic, result);
        try {
            JSONObject object = new JSONObject(result);
            if(object.has("mode")) {
                String mode = object.getString("mode");
                if ("query".equals(mode)) {
                    if(object.has("wifi_name")){
                        wifiName = object.getString("wifi_name");
                    }
                    if(object.has("wifi_rssi")){
                        wifiRssi = object.getInt("wifi_rssi");
                    }
                    mySendEmptyMessage(MSG_UPDATE_WIFIINFO);
                } else if("blufi".equals(mode)){
                    if(object.has("status")) {
                        String status = object.getString("status");
                        if ("success".equals(status)) {
                            mySendEmptyMessage(MSG_WIFI_MODE_SUC);
                        } else {
                            mySendEmptyMessage(MSG_WIFI_MODE_FAIL);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any request timeout closes the waiting dialog; nothing is retried here.
     */
    @Override
    public void mqttRequestTimeout(String topic) {
        super.mqttRequestTimeout(topic);
        dismissWaitingDialog();
    }

    /**
     * Sends an unbind notice for this gateway to each collected user's notify topic; it runs only
     * on MSG_HTTP_UNBIND_SUC, which only the owner route posts.
     */
    private void notifyShareUers(){
        for(int i=0;i<shareUsers.size();i++){
            MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(shareUsers.get(i)), MqttUtils.getContentUnbind(userDevice.getAddr()));
        }
    }

    /**
     * Messages are dropped when the handler is null, so background callers need no check of their
     * own.
     */
    private void mySendMessage(Message msg){
        if(myHandler != null){
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what){
        if(myHandler != null){
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Posts MSG_HTTP_UNBIND_FAIL with errorCode in arg1.
     */
    private void sendUnbindFail(int errorCode){
        Message msg = new Message();
        msg.what = MSG_HTTP_UNBIND_FAIL;
        msg.arg1 = errorCode;
        mySendMessage(msg);
    }

    /**
     * Linear map from RSSI onto 0..numLevels-1, clamped at both ends. With 5 levels, -100 or lower
     * gives 0, -55 or higher gives 4, and -70 gives (30*4)/45 = 2.67, truncated to 2.
     */
    public int calculateSignalLevel(int rssi, int numLevels) {
        if (rssi <= MIN_RSSI) {
            return 0;
        } else if (rssi >= MAX_RSSI) {
            return numLevels - 1;
        } else {
            float inputRange = (MAX_RSSI - MIN_RSSI);
            float outputRange = (numLevels - 1);
            return (int)((float)(rssi - MIN_RSSI) * outputRange / inputRange);
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; once the
     * reference is cleared, every message is ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<GwSettingsActivity> activityRef = null;

        public MyHandler(GwSettingsActivity activity){
            activityRef = new WeakReference<GwSettingsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(activityRef.get()==null){
                return;
            }
            switch (msg.what){
                case MSG_MQTT_SEND_REQUEST_TIME:
                    // Sends the same query as updateView but does not reschedule itself, so each
                    // start produces at most one retry.
                    if(activityRef.get().userDevice.getToken() != null && activityRef.get().userDevice.getAddr() != null) {
                        MqttManager.getInstance().sendMqttRequest(activityRef.get().userDevice.getToken(), "/request/info",
                                MqttUtils.getContentQueryWifiInfo(activityRef.get().userDevice.getAddr()));
                    }
                    break;
                case MSG_HTTP_UNBIND_SUC:
                    // Shared users are notified before the activity finishes, while shareUsers is
                    // still filled.
                    activityRef.get().notifyShareUers();
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.unbind_suc));
                    activityRef.get().setResult(RESULT_OK);
                    activityRef.get().finish();
                    break;
                case MSG_HTTP_UNBIND_FAIL:
                    activityRef.get().dismissWaitingDialog();
                    // An arg1 of 0 selects the generic error text; any other code goes through
                    // ErrorCode.getHttpErrorString.
                    if(msg.arg1 != 0)
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    else
                        activityRef.get().showToast(activityRef.get(), R.string.error_tuya);
                    break;
                case MSG_WIFI_MODE_SUC:
                    activityRef.get().dismissWaitingDialog();
                    // A successful "blufi" reply opens the gateway scan screen in Wi-Fi update
                    // mode.
                    Intent intent = new Intent(activityRef.get(), ScanGatewayActivity.class);
                    intent.putExtra("isUpdateWifi", true);
                    activityRef.get().startActivity(intent);
                    break;
                case MSG_WIFI_MODE_FAIL:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.fail));
                    break;
                case MSG_UPDATE_WIFIINFO:
                    // The reply has arrived, so the pending retry is cancelled.
                    removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
                    activityRef.get().updateWifiShow();
                    break;
                case MSG_TUYA_ERROR:
                    activityRef.get().dismissWaitingDialog();
                    // Every MSG_TUYA_ERROR is posted as an empty message, so arg1 is 0 and the
                    // generic text is shown.
                    if(msg.arg1 != 0)
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    else
                        activityRef.get().showToast(activityRef.get(), R.string.error_tuya);
                    break;
                case MSG_SHARE_DEVICE_DELETE_SUC:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().setResult(RESULT_OK);
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    activityRef.get().finish();
                    break;
                case MSG_SHARE_DEVICE_LIST_SUC:
                    // The shared users are now collected, so the unbind route can be chosen and
                    // started.
                    activityRef.get().startUnbindPro();
                    break;
                case MSG_SHARE_DEVICE_LIST_FAIL:
                    activityRef.get().dismissWaitingDialog();
                    if(msg.arg1 != 0)
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    else
                        activityRef.get().showToast(activityRef.get(), R.string.error_tuya);
                    break;
                default:
                    break;
            }
        }
    }
}
