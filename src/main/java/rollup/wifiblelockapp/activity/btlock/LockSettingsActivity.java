/*
 * Runs the settings screen for one lock and the full sequence that unbinds or deletes it. On
 * start, row visibility is derived from the shared device list in RunStatus.userInfo: whether the
 * lock is shared, bound to a gateway, online through that gateway, and which feature bits it has.
 * Deleting chains confirm dialog, share-list fetch, a Tuya cleanup step, a server request and a
 * final device refresh. Each network step runs on its own thread and reports back by posting a
 * message to MyHandler. The handler dispatches the next step on the main thread. The flow ends by
 * notifying share users over MQTT, clearing Bluetooth and returning to MainFragmentActivity.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.wifibackup.api.ITuyaWifiBackup;
import com.tuya.smart.sdk.api.wifibackup.api.bean.CurrentWifiInfoBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.ShareListActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.UserDevice;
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
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class LockSettingsActivity extends BlueBaseActivity implements View.OnClickListener{

    private final String TAG = LockSettingsActivity.class.getSimpleName();
    /**
     * Message codes posted by the worker threads and Tuya callbacks to MyHandler, which turns each
     * one into the next step of the unbind flow or a toast.
     */
    private static final int MSG_BT_UNBIND_SUC = 1;
    private static final int MSG_BT_UNBIND_FAIL = 2;
    private static final int MSG_HTTP_UNBIND_SUC = 3;
    private static final int MSG_HTTP_UNBIND_FAIL = 4;
    private static final int MSG_SHARE_DEVICE_DELETE_SUC = 10;
    private static final int MSG_TUYA_ERROR = 11;
    private static final int MSG_GET_TUYA_ACC_FAIL = 12;
    private static final int MSG_SHARE_DEVICE_DELETE = 13;
    private static final int MSG_START_UNBIND_PRO = 14;
    private static final int MSG_SHARE_DEVICE_LIST_SUC = 15;
    private static final int MSG_SHARE_DEVICE_LIST_FAIL = 16;

    private Button backBtn = null;
    private Button deleteBtn = null;
    private RelativeLayout deviceInfoRl = null;
    private RelativeLayout soundRl = null;
    private RelativeLayout shareRl = null;
    private RelativeLayout psdRl = null;
    private TextView tvWifiName = null;
    private LockDevice lockDevice = null;
    private MyHandler myHandler = null;
    private int position = -1;
    /**
     * Serial of the gateway the lock is bound to, copied once in initView by isbGwDevice; null
     * when the lock has no list entry or no gateway.
     */
    private String gw = null;
    private int activeStatus;
    /**
     * Accounts the lock is shared with. getSharedUser fills it on a worker thread before posting
     * MSG_SHARE_DEVICE_LIST_SUC, and notifyShareUers reads it on the main thread near the end of
     * the unbind.
     */
    private ArrayList<String> shareUsers = null;

    private Dialog dialog = null;
    private ITuyaWifiBackup wifiBackupManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_settings);
        // The lock arrives as a Parcelable extra; every address lookup below depends on it being
        // present.
        lockDevice = getIntent().getParcelableExtra("device");
        position = getIntent().getIntExtra("position",0);
        // The handler is created here on the main thread, so every message from the worker threads
        // is handled on the UI thread.
        myHandler = new MyHandler(this);
        shareUsers = new ArrayList<>();
        initView();
        setListerner();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        deleteBtn = (Button) findViewById(R.id.btn_delete);
        deviceInfoRl = findViewById(R.id.rl_device_info);
        soundRl = findViewById(R.id.rl_sound);
        shareRl = findViewById(R.id.rl_share);
        psdRl = findViewById(R.id.rl_psd);
        // Shared locks and gateway-bound locks cannot be shared onward from here, so the share row
        // is removed.
        if (isSharedDev() || isWithGw()){
            shareRl.setVisibility(View.GONE);
        }
        // A lock that another user shared with this one through a gateway cannot be deleted from
        // this screen.
        if (isWithSharedGw()) {
            deleteBtn.setVisibility(View.GONE);
        }
        // Caches the gateway serial now because the MSG_HTTP_UNBIND_SUC branch needs it after the
        // device list may already have been refreshed.
        isbGwDevice(lockDevice.getDeviceAddr());

    }

    /**
     * Works in two passes over the same list. The first pass finds the lock's bound gateway
     * serial. The second finds the device whose address is that serial and checks isOnline == 1.
     * No binding, no gateway entry, or any other online value gives false.
     */
    private boolean isLockGwOnline(){
        String gwSn = null;
        for (UserDevice userDevice : RunStatus.userInfo.devices) {
            if (userDevice.getAddr().equals(lockDevice.getDeviceAddr())){
                if ( (userDevice.getBoundGwSn() != null) && (userDevice.getBoundGwSn().length() > 0) ){
                    gwSn = userDevice.getBoundGwSn();
                }
                // Only the first entry with the lock's address is examined; a lock with an empty
                // binding stops the search here.
                break;
            }
        }
        if (gwSn != null){
            for (UserDevice userDevice : RunStatus.userInfo.devices) {
                if (userDevice.getAddr().equals(gwSn)) {
                    if (userDevice.getIsOnline() == 1) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    //检测锁是否绑定了网关
    private boolean isWithGw(){
            // True only when the first list entry with the lock's address has a non-empty bound
            // gateway serial.
            for (UserDevice userDevice : RunStatus.userInfo.devices) {
                if (userDevice.getAddr().equals(lockDevice.getDeviceAddr())) {
                    if ((userDevice.getBoundGwSn() != null) && (userDevice.getBoundGwSn().length() > 0)) {
                        return true;
                    }
                    break;
                }
            }
        return false;
    }

    /**
     * Combines isSharedDev and isWithGw for one entry. It is true when the lock's master user
     * differs from the current user id and a gateway serial is set.
     */
    private boolean isWithSharedGw() {
        for (UserDevice userDevice : RunStatus.userInfo.devices) {
            if (userDevice.getAddr().equals(lockDevice.getDeviceAddr())) {
                if ((userDevice.getMasterUserId() != RunStatus.userInfo.id) &&
                        (userDevice.getBoundGwSn() != null) && (userDevice.getBoundGwSn().length() > 0)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Visibility is recomputed on every start so the rows reflect changes made in screens
        // opened from here, such as BindActivity or the password screen.
        updateView();
    }

    private void showWifiTuya(){
        String deviceID = getTuYaDeviceID();
        MyLog.i(TAG, "deviceID = " + deviceID);
        if (deviceID == null){
            return;
        }
        wifiBackupManager = TuyaHomeSdk.getWifiBackupManager(deviceID);
        wifiBackupManager.getCurrentWifiInfo(new ITuyaDataCallback<CurrentWifiInfoBean>() {
            @Override
            public void onSuccess(CurrentWifiInfoBean result) {
                MyLog.i(TAG, "查询设备连接的 Wi-Fi 信息 : " +
                        " result.devId = " + result.devId +
                        " result.ssid = " + result.ssid +
                        " result.network = " + result.network +
                        " result.signal = " + result.signal +
                        " result.tId = " + result.tId +
                        " result.hash = " + result.hash +
                        " result.version = " + result.version);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                MyLog.i(TAG, "查询设备连接的 Wi-Fi 信息 errorCode = " + errorCode + " errorMessage = " + errorMessage);
            }
        });
    }

    private String getTuYaDeviceID(){
        for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++){
            if (lockDevice == null){
                return null;
            }
            if (lockDevice.getDeviceAddr().equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
            }
        }
        return null;
    }

    private void updateView() {
        // The password row needs both a status of 1 or 3 and the local numeric password bit in the
        // feature mask. For example, status 3 with the bit cleared still hides it.
        if (((lockDevice.getStatus() == 1) || (lockDevice.getStatus() == 3)) && ((lockDevice.getFeature() & ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK) != 0) ){
            psdRl.setVisibility(View.VISIBLE);
        }else {
            psdRl.setVisibility(View.GONE);
        }
        // The sound row is offered only while the lock's gateway is reported online.
        if (isLockGwOnline()) {
            soundRl.setVisibility(View.VISIBLE);
        }else {
            soundRl.setVisibility(View.GONE);
        }
    }

    /**
     * A device counts as shared when the first list entry with the lock's address belongs to
     * another master user id. An address not in the list gives false.
     */
    private boolean isSharedDev(){
        for (UserDevice userDevice : RunStatus.userInfo.devices) {
            if (userDevice.getAddr().equals(lockDevice.getDeviceAddr())){
                if (userDevice.getMasterUserId() != RunStatus.userInfo.id){
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * First network step of deletion. It asks the server for the share list and keeps the accounts
     * whose "sn" equals this lock's address. The list is stored so those users can be notified
     * after unbinding.
     */
    private void getSharedUser(){
        shareUsers.clear();
        // pd is the inherited progress dialog. It stays up across the whole chain and is dismissed
        // only by a failure or final-success message.
        pd.show();
        pd.setCanceledOnTouchOutside(false);
        // Back can cancel the dialog but not the running thread, so results may still arrive and
        // advance the flow.
        pd.setCancelable(true);

        new Thread(){
            @Override
            public void run() {
                super.run();

                HashMap<String, String> params = new HashMap<>();
                // Sends the literal string "true" as the type parameter.
                params.put("type",String.valueOf(true));
                String str = HttpsUtils.sendPostResquest(LockSettingsActivity.this, "/iot/share_devicelist", params, "UTF-8");
                MyLog.i(TAG,"str-->"+str);
                if (str != null && str.length() > 0){
                        try {
                            JSONObject jb = new JSONObject(str);
                            if ("success".equals(jb.getString("status"))){
                                // The array key is read exactly as the server spells it.
                                JSONArray jsonArray = jb.getJSONArray("deivcelist");
                                if (jsonArray != null && jsonArray.length() > 0){
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        // Entries without an "sn" key are skipped rather than
                                        // causing a parse error.
                                        if (jsonObject.has("sn") && jsonObject.getString("sn").equals(lockDevice.getDeviceAddr())){
                                            shareUsers.add(jsonObject.getString("user"));
                                        }
                                    }
                                    MyLog.i(TAG, "获取分享设备列表为：deivceList=" + jsonArray);
                                    // An empty or non-empty list both post the same success
                                    // message, so deletion goes ahead even when nobody shares the
                                    // lock.
                                    mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
                                }else {
                                    MyLog.i(TAG, "获取分享设备列表为空：deivceList=" + jsonArray);
                                    mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
                                }
                            }else {
                                if (jb.has("code")){
                                    // A server error code is passed in arg1, which the handler
                                    // maps to a message through ErrorCode.
                                    int code = Integer.valueOf(jb.getString("code"));
                                    Message msg = new Message();
                                    msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                                    msg.arg1 = code;
                                    mySendMessage(msg);
                                }else {
                                    mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_FAIL);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                            // -2 marks a response that could not be parsed; the same value is used
                            // below for an empty or missing response.
                            msg.arg1 = -2;
                            mySendMessage(msg);
                        }
                }else {
                    Message msg = new Message();
                    msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                    MyLog.i(TAG, "获取分享设备列表失败：res=" + str);
                }
            }
        }.start();
    }


    private void setListerner(){
        backBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        deviceInfoRl.setOnClickListener(this);
        shareRl.setOnClickListener(this);
        soundRl.setOnClickListener(this);
        psdRl.setOnClickListener(this);
    }

    /**
     * Chooses the cleanup path from two facts: whether the lock belongs to another user, and
     * whether it has a Tuya home id. Shared locks leave the Tuya home and then go through
     * /iot/delete_share. Owned locks leave Tuya and then go through /iot/unbind. A home id of 0
     * skips the Tuya step.
     */
    private void startUnbindPro(){
        // Tells the base activity not to show its disconnect toast, since the flow ends by
        // clearing Bluetooth.
        setNeedShowDisConnectToast(false);
        long tuyaHomId = getTuyaHomeid(lockDevice.getDeviceAddr());
        if (isSharedDev()|| isWithSharedGw()){
            String shareUser = null;
            // The loop has no break, so if the address appeared twice the owner of the last match
            // would be used.
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (lockDevice.getDeviceAddr().equals(RunStatus.userInfo.devices.get(i).getAddr())){
                    shareUser = RunStatus.userInfo.devices.get(i).getShareOwner();
                }
            }
            if (tuyaHomId > 0){
                exitTuyaHomeAndDelete(tuyaHomId, false, lockDevice.getDeviceAddr(), shareUser);
            }else {
                DeviceDelete(false, lockDevice.getDeviceAddr(), shareUser);
            }
        }else {
            if (tuyaHomId > 0){
                unbindDevFromTuyaAndDelete(tuyaHomId, false, lockDevice.getDeviceAddr());
            }else {
                unbindToRuby();
            }
        }
    }

    /**
     * Any dialog already showing is dismissed first, so repeated taps on delete never stack
     * dialogs. The field then holds only the newest one.
     */
    private void unbindCheck(){
        if ((dialog != null) && (dialog.isShowing())){
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip),
                getString(R.string.delete_check), getString(R.string.cancel),
                getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        // Without a network the flow stops here with a toast and no request is
                        // made.
                        if (Utils.IsHaveInternet(LockSettingsActivity.this)){
                            getSharedUser();
                        }else {
                            showToast(LockSettingsActivity.this,getString(R.string.net_unavailable));
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Returns the Tuya home id of the entry whose serial equals the address. A null or empty
     * address, a null list, or no match all return 0, and callers treat 0 as not added to Tuya.
     */
    private long getTuyaHomeid(String deviceAddr){
        for (int i = 0; (deviceAddr != null) && (deviceAddr.length() > 0) && (RunStatus.userInfo.tuyaHjjdDevBeans != null) && (i < RunStatus.userInfo.tuyaHjjdDevBeans.size()); i++){
            if (deviceAddr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }
        return 0;
    }

    /**
     * Used for locks that belong to another user. It looks up the current Tuya account among the
     * home's members and removes that member. Only after the removal succeeds does it call
     * DeviceDelete. If the account is not a member, it calls DeviceDelete directly.
     */
    private void exitTuyaHomeAndDelete(long homId, boolean isManageShare, String deviceAddr, String shareUser){
        // Read once before the async call so every callback compares against the same account.
        String tuyaAcc = RunStatus.userInfo.tuyaAcc;
        TuyaHomeSdk.getMemberInstance().queryMemberList(homId, new ITuyaGetMemberListCallback() {
            @Override
            public void onSuccess(List<MemberBean> list) {
                for (int i = 0; (list != null) && (i < list.size()); i++){
                    if (list.get(i).getAccount().equals(tuyaAcc)){
                        TuyaHomeSdk.getMemberInstance().removeMember(list.get(i).getMemberId(), new IResultCallback() {
                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                MyLog.i(TAG, "TUYA removeMember ==> code = " + errorCode + " error = " + errorMessage);
                                Message msg = new Message();
                                msg.what = MSG_TUYA_ERROR;
                                msg.obj = errorMessage;
                                mySendMessage(msg);
                            }

                            @Override
                            public void onSuccess() {
                                DeviceDelete(isManageShare, deviceAddr, shareUser);
                            }
                        });
                        // Returns after starting the removal so the fallback DeviceDelete below is
                        // not called a second time.
                        return;
                    }
                }
                DeviceDelete(isManageShare, deviceAddr, shareUser);
            }

            @Override
            public void onError(String errorCode, String error) {
                MyLog.i(TAG, "TUYA queryMemberList ==> code = " + errorCode + " error = " + error);
                // A permission denial on the member query does not block deletion; the server-side
                // delete still runs. Any other error ends the flow with a toast.
                if (errorCode.equals("PERMISSION_DENIED")){
                    DeviceDelete(isManageShare, deviceAddr, shareUser);
                }else {
                    Message msg = new Message();
                    msg.what = MSG_TUYA_ERROR;
                    msg.obj = error;
                    mySendMessage(msg);
                }
            }
        });
    }

    /**
     * Used for locks the current user owns. One pass over the Tuya list counts the entries in the
     * lock's home and finds the lock's Tuya device id and index. The home is dismissed or the
     * device removed, and either way it continues with unbindToRuby.
     */
    private void unbindDevFromTuyaAndDelete(long homId, boolean isManageShare, String deviceAddr){
        String mTuyaDeviceId = null;
        int i;
        int count = 0;
        int place = -1;
        for (i = 0; (RunStatus.userInfo.tuyaHjjdDevBeans != null) && (i < RunStatus.userInfo.tuyaHjjdDevBeans.size()); i++){
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId == homId){
                count++;
            }
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(deviceAddr)){
                mTuyaDeviceId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                place = i;
            }
        }
        // The count includes the lock itself. A home holding the lock and one gateway gives 2, so
        // the whole home is dismissed; a home with three entries gives 3, so only the lock is
        // removed.
        if (count <= 2){//删除该设备后只有一个设备或没有设备直接移除tuya家庭
            // The index is copied into a final local so the callback can use it.
            int tempPlace = place;
            TuyaHomeSdk.newHomeInstance(homId).dismissHome(new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMessage) {
                    MyLog.i(TAG, "直接移除tuya家庭失败 homeId = " + homId +" code= " + errorCode + " error = " + errorMessage);
                    // Failing to dismiss the home does not stop the server unbind.
                    unbindToRuby();
                }

                @Override
                public void onSuccess() {
                    if (tempPlace >= 0){
                        // The local Tuya list is trimmed only when the home was really dismissed
                        // and the lock was found in it.
                        RunStatus.userInfo.tuyaHjjdDevBeans.remove(tempPlace);
                    }
                    MyLog.i(TAG, "直接移除tuya家庭成功 homeId = " + homId);
                    unbindToRuby();
                }
            });
        }else{//从家庭删除设备
            if (mTuyaDeviceId != null){
                TuyaHomeSdk.newDeviceInstance(mTuyaDeviceId).removeDevice(new IResultCallback() {
                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        MyLog.i(TAG, "从tuya家庭移除设备失败 homeId = " + homId + " errorCode= " + errorCode + " errorMsg = " + errorMessage);
                        // Error 11002 and a permission denial are treated as nothing left to
                        // remove, so the server unbind still runs. Other errors stop with a toast.
                        if (errorCode.equals("11002") || errorCode.equals("PERMISSION_DENIED")){
                            unbindToRuby();
                        }else {
                            Message msg = new Message();
                            msg.what = MSG_TUYA_ERROR;
                            msg.obj = errorMessage;
                            mySendMessage(msg);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        MyLog.i(TAG, "从tuya家庭移除设备成功 homeId = " + homId);
                        unbindToRuby();
                    }
                });
            }else {//未添加到tuya，直接解绑
                unbindToRuby();
            }

        }

    }

    /**
     * Posts the share deletion to /iot/delete_share with the type flag, the device address and the
     * owning user. A success response triggers local cleanup and a device list refresh on this
     * worker thread. A failure with a code, or an empty response, posts MSG_HTTP_UNBIND_FAIL.
     */
    private void DeviceDelete(final boolean type, final String device, final String user){
        new Thread(){
            @Override
            public void run() {
                HashMap<String,String> map =new HashMap<>();
                map.put("type", String.valueOf(type));
                map.put("device", device);
                map.put("user", user);

                String res= HttpsUtils.sendPostResquest(LockSettingsActivity.this,"/iot/delete_share", map, "UTF-8");

                if (res!=null && res.length()>0){
                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        if (jsonObject.has("status")) {
                            if ("success".contentEquals(jsonObject.getString("status"))) {
                                // Local media, the device list refresh and the MQTT heartbeat all
                                // run before the success message, so the main screen opened
                                // afterwards sees the new list.
                                deleteMedia();
                                HttpsUtils.updateRunStatusUserInfoDevices(LockSettingsActivity.this);
                                MqttManager.getInstance().getHeart();
                                mySendEmptyMessage(MSG_SHARE_DEVICE_DELETE_SUC);
                                MyLog.i(TAG,"删除分享设备成功："+"res="+res);
                            }else {
                                if (jsonObject.has("code")) {
                                    int code = Integer.valueOf(jsonObject.getString("code"));
                                    Message msg = new Message();
                                    msg.what = MSG_HTTP_UNBIND_FAIL;
                                    msg.arg1 = code;
                                    mySendMessage(msg);
                                    MyLog.i(TAG,"删除分享设备失败："+"res="+res);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Message msg = new Message();
                    msg.what = MSG_HTTP_UNBIND_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                    MyLog.i(TAG,"删除分享设备失败："+"res="+res);
                }
            }
        }.start();
    }

    /**
     * Posts the lock address to /iot/unbind. On success it deletes local media and posts
     * MSG_HTTP_UNBIND_SUC, whose handler decides whether the gateway record also needs updating.
     */
    private void unbindToRuby(){
        new Thread() {
            public void run() {
                super.run();
                HashMap<String, String> map = new HashMap<>();
                map.put("device", lockDevice.getDeviceAddr());
                String str = HttpsUtils.sendPostResquest(LockSettingsActivity.this, "/iot/unbind", map, "UTF-8");
                MyLog.i(TAG, "unbindToRuby res=" + str);
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject jb = new JSONObject(str);
                        if (jb.has("status")) {
                            if ("success".equals(jb.getString("status"))) {
                                deleteMedia();
                                mySendEmptyMessage(MSG_HTTP_UNBIND_SUC);
                            } else if (jb.has("code")) {
                                int code = Integer.valueOf(jb.getString("code"));
                                Message msg = new Message();
                                msg.what = MSG_HTTP_UNBIND_FAIL;
                                msg.arg1 = code;
                                mySendMessage(msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_HTTP_UNBIND_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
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
     * The media folder name is the address with colons removed, for example "AA:BB:CC" becomes
     * "AABBCC/" under the storage root and TUYA_MEDIA_DIR. The stored media and message records
     * are deleted only if the folder deletion reports success.
     */
    private void deleteMedia() {
        String saveStr = lockDevice.getDeviceAddr().replace(":", "");
        String addr = lockDevice.getDeviceAddr();
        String filePath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + saveStr + "/";
        MyLog.i(TAG, "filePath = " + filePath);
        if (Utils.deleteDirectory(filePath)){
            MyLog.i(TAG,"删除本地相册记录成功 = " + lockDevice.getDeviceAddr());
            Utils.deleteTuyaMedia(this, saveStr);
            Utils.deleteMsgRecord(this, addr);

        }else {
            MyLog.i(TAG,"删除本地相册记录失败 = " + lockDevice.getDeviceAddr());
        }
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null){
            // Dropping queued messages stops a late network result from restarting the main screen
            // or touching views after this activity is gone.
            myHandler.removeCallbacksAndMessages(null);
        }
        if ((dialog != null) && (dialog.isShowing())){
            dialog.dismiss();
        }
        if (wifiBackupManager != null){
            // The Wi-Fi backup manager exists only if one was created; releasing it here ends its
            // callbacks with the activity.
            wifiBackupManager.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * 解绑数据处理
     */
    @Override
    public void handlerBackMsg() {
        // Called when the lock answers over Bluetooth. An unbind reply whose first data byte is 0
        // counts as success; any other value posts the failure code.
        super.handlerBackMsg();
        byte type = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_UNBIND_LOCK == type){
            Log.i(TAG,"解绑锁返回");
            if (data[0] == 0){
                mySendEmptyMessage(MSG_BT_UNBIND_SUC);
            }else {
                Log.w(TAG,"IMEI匹配失败");
                mySendEmptyMessage(MSG_BT_UNBIND_FAIL);
            }
        }
    }

    private long getTuyaDevIdAndHomeId(String deviceAddr){
        for (int i = 0; (deviceAddr != null) && (RunStatus.userInfo.tuyaHjjdDevBeans != null) && (i < RunStatus.userInfo.tuyaHjjdDevBeans.size()); i++){
            if (deviceAddr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        switch (id){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_delete:
                unbindCheck();
                break;
            case R.id.rl_device_info:
                intent = new Intent(LockSettingsActivity.this, BindActivity.class);
                intent.putExtra("isModify", true);
                // The matching UserDevice is passed to BindActivity; if the address is not in the
                // list, the intent carries no device.
                for (UserDevice userDevice : RunStatus.userInfo.devices) {
                    if (userDevice.getAddr().equals(lockDevice.getDeviceAddr())){
                        intent.putExtra("device", userDevice);
                        break;
                    }
                }
                startActivity(intent);
                break;
            case R.id.rl_share:
                intent = new Intent(LockSettingsActivity.this, ShareListActivity.class);
                intent.putExtra("addr", lockDevice.getDeviceAddr());
                // This screen always opens the share list with isGeBlDevice set to false.
                intent.putExtra("isGeBlDevice", false);
                startActivity(intent);
                break;
            case R.id.rl_sound:
                intent = new Intent(LockSettingsActivity.this, SoundActivity.class);
                intent.putExtra("device", lockDevice);
                startActivity(intent);
                break;
            case R.id.rl_psd:
                // The password screen opens only while Bluetooth is not in the ready-to-send
                // state. When the link is ready, the tap does nothing.
                if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA){
                    intent = new Intent(LockSettingsActivity.this, AddPsdFromMqttActivity.class);
                    intent.putExtra("device", lockDevice);
                    startActivity(intent);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Sends one MQTT unbind notice per collected share user, each on that user's own topic. An
     * empty list sends nothing.
     */
    private void notifyShareUers() {
        for (int i = 0; (shareUsers != null) && (i < shareUsers.size()); i++){
            MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(shareUsers.get(i)), MqttUtils.getContentUnbind(lockDevice.getDeviceAddr()));
        }
    }

    private String getLockDeviceId(String deviceAddr){
        for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++){
            if ((deviceAddr != null) && (deviceAddr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn))) {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
            }
        }
        return null;
    }

    /**
     * Called on both final success paths just before the main screen is restarted.
     */
    private void closeBt(){
        instance.clear();
    }

    /**
     * Both helpers drop the message if the handler is null, so worker threads never need their own
     * null check.
     */
    private void mySendMessage(Message msg){
        if (myHandler != null){
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int msgId){
        if (myHandler != null){
            myHandler.sendEmptyMessage(msgId);
        }
    }

    /**
     * Holds the activity only weakly so queued messages do not keep a destroyed screen alive. Each
     * message returns early when the reference is cleared.
     */
    private static class MyHandler extends Handler {
        private WeakReference<LockSettingsActivity> wf = null;

        public MyHandler(LockSettingsActivity lockSettingsActivity){
            wf = new WeakReference<>(lockSettingsActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (wf.get() == null){
                return;
            }
            switch (msg.what){
                case MSG_BT_UNBIND_SUC:
                // Both Bluetooth outcomes end the same way: notify share users, toast, clear
                // Bluetooth, refresh shared data, reopen the main screen and finish.
                case MSG_BT_UNBIND_FAIL:
                    if (wf.get().pd.isShowing()){
                        wf.get().pd.dismiss();
                    }
                    wf.get().notifyShareUers();
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.unbind_suc));
                    wf.get().closeBt();
                    //通知activity刷新
                    RunStatus.notifyDataChange();
                    MainFragmentActivity.startThisActivity(wf.get(), null, false, -1, false);
                    wf.get().finish();
                    break;
                case MSG_HTTP_UNBIND_SUC:
                    // Counts Tuya entries in the gateway's home. With a null gateway the home id
                    // is 0, so entries with home id 0 are counted.
                    int countTuya = wf.get().getHomeIdSeiz(wf.get().gw);
                    MyLog.i(wf.get().TAG, "判断tuya设备是否是最后一个 count = " + countTuya);
                    // When the lock was bound to a gateway whose home had at most two Tuya
                    // entries, the gateway's extra info is updated first. setPathExtraInfo then
                    // posts MSG_SHARE_DEVICE_DELETE itself.
                    if (wf.get().isWithGw() && (countTuya <= 2)){
                        MyLog.i(wf.get().TAG, "解绑成功后判断设备是在网关下并且是最后一个tuya设备 获取到的网关地址：" + wf.get().gw);
                        wf.get().setPathExtraInfo(wf.get().gw);
                    }else {
                        // Posted on this handler so the final refresh runs as a separate step.
                        sendEmptyMessage(MSG_SHARE_DEVICE_DELETE);
                    }
                    break;
                case MSG_HTTP_UNBIND_FAIL:
                    if (wf.get().pd.isShowing()){
                        wf.get().pd.dismiss();
                    }
                    // arg1 is the server code or -2; 0 means no code was supplied, which shows the
                    // generic Tuya error text.
                    if (msg.arg1 != 0){
                        wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    }else {
                        wf.get().showToast(wf.get(), R.string.error_tuya);
                    }
                    break;
                case MSG_SHARE_DEVICE_DELETE_SUC:
                    if (wf.get().pd.isShowing()){
                        wf.get().pd.dismiss();
                    }

                    // Final step of the shared-device path; DeviceDelete already refreshed the
                    // device list before posting this.
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
                    wf.get().closeBt();
                    //通知activity刷新
                    RunStatus.notifyDataChange();
                    MainFragmentActivity.startThisActivity(wf.get(), null, false, -1, false);
                    wf.get().finish();
                    break;
                case MSG_TUYA_ERROR:
                    if (wf.get().pd.isShowing()){
                        wf.get().pd.dismiss();
                    }
                    wf.get().showToast(wf.get(), String.valueOf(msg.obj));
                    break;
                case MSG_GET_TUYA_ACC_FAIL:
                    if (wf.get().pd.isShowing()){
                        wf.get().pd.dismiss();
                    }
                    wf.get().showToast(wf.get(), R.string.error_tuya_getacc);
                    break;
                case MSG_SHARE_DEVICE_DELETE:
                    //刷新设备列表后结束解绑流程
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            HttpsUtils.updateRunStatusUserInfoDevices(wf.get());
                            MqttManager.getInstance().getHeart();
                            if (wf.get().instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA){
                                sendEmptyMessage(MSG_BT_UNBIND_SUC);
                            }else {
                                sendEmptyMessage(MSG_BT_UNBIND_FAIL);
                            }
                        }
                    }.start();
                    break;
                case MSG_SHARE_DEVICE_LIST_SUC:
                    // The share users are now stored, so the chosen unbind path can start.
                    wf.get().startUnbindPro();
                    break;
                case MSG_SHARE_DEVICE_LIST_FAIL:
                    if (wf.get().pd.isShowing()){
                        wf.get().pd.dismiss();
                    }
                    if (msg.arg1 != 0){
                        wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    }else {
                        wf.get().showToast(wf.get(), R.string.error_tuya);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Stores the gateway serial of the last list entry with this address. With no match the field
     * keeps its earlier value, which is null on first use.
     */
    private void isbGwDevice(String addr){
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (addr.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                gw = RunStatus.userInfo.devices.get(i).getBoundGwSn();
            }
        }
    }

    /**
     * Looks up the gateway's Tuya home id, then counts every Tuya entry with that id. For example,
     * a gateway home holding the gateway and one lock gives 2.
     */
    private int getHomeIdSeiz(String gw){
        long homeId = getTuyaHomeid(gw);
        int count = 0;
        MyLog.i(TAG, "getHomeIdSeiz 获取的涂鸦tuyaHjjdDevBeans长度"+RunStatus.userInfo.tuyaHjjdDevBeans.size()+" tuyahomeId = " + homeId);
        for (int i = 0; (RunStatus.userInfo.tuyaHjjdDevBeans != null) && (i < RunStatus.userInfo.tuyaHjjdDevBeans.size()); i++){
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId == homeId){
                count++;
            }
        }
        return count;
    }

    /**
     * Posts the gateway serial to /iot/extra_info_set with type "tuya" and a home id of 0. The
     * response is only logged, and MSG_SHARE_DEVICE_DELETE follows whatever the result.
     */
    private void setPathExtraInfo(String gw){
        new Thread(){
            @Override
            public void run() {
                super.run();

                HashMap<String, String> params = new HashMap<>();
                params.put("type","tuya");
                params.put("device", gw);

                MyLog.i(TAG, "device = gw = " + gw);
                long tuyahomeId = 0;
                params.put("tuya_home_id", String.valueOf(tuyahomeId));
                String res = HttpsUtils.sendPostResquest(LockSettingsActivity.this,"/iot/extra_info_set", params, "UTF-8");
                MyLog.i(TAG,"PATH_EXTRA_INFO_SET 结果："+res);
                mySendEmptyMessage(MSG_SHARE_DEVICE_DELETE);
            }
        }.start();
    }
}
