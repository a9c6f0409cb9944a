/*
 * Checks the signed-in session against the server while a waiting dialog blocks the screen, then
 * closes or asks the user to act. A background thread posts three requests in order: the share
 * request list, which sets RunStatus.userInfo.hasNewShare; the token, which is compared with
 * RunStatus.userInfo.loginToken; and, only when they match, the device list, which phaseDataList
 * compares with the local RunStatus.userInfo.devices. The thread reports one MSG_ code to
 * MyHandler on the main thread. MyHandler dismisses the waiting dialog and either finishes, shows
 * the logout dialog or shows the share-cancelled dialog. onDestroy clears and nulls the handler so
 * results that arrive later are not delivered.
 */
package rollup.wifiblelockapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.ProgressDrawableAlertDialog;
import rollup.wifiblelockapphjjd.R;

public class CheckStatusActivity extends BaseActivity {
    private static final String TAG = CheckStatusActivity.class.getSimpleName();
    /**
     * Result codes the worker thread posts to MyHandler; at most one is sent per run, and it
     * decides how the activity ends.
     */
    private static final int MSG_NET_ERROR = 1;
    private static final int MSG_NEED_LOGOUT = 2;
    private static final int MSG_OK = 3;
    private static final int MSG_UPDATE_DATA = 4;
    //Dialog
    private ProgressDrawableAlertDialog waitingDialg = null;
    /**
     * Created in onCreate before the worker starts and nulled in onDestroy; every send checks it
     * for null, so a result that arrives after destruction is dropped.
     */
    private MyHandler myHandler = null;
    /**
     * Holds the result dialog most recently built (logout or share-cancelled) so onDestroy can
     * cancel it and showShareCancle can dismiss a showing one before replacing it.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_status);
        // initProgressDialog makes the waiting dialog non-cancelable, so only a MyHandler message
        // dismisses it.
        initProgressDialog();
        if(waitingDialg != null && !waitingDialg.isShowing()){
            waitingDialg.show();
        }
        setIsDialogActivity(true);
        // 创建消息处理
        myHandler = new MyHandler(this);
        // Network calls run off the main thread; results reach the UI only through
        // mySendEmptyMessage and MyHandler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                //向服务器查询是否有新的分享请求
                String checkStr = HttpsUtils.sendPostResquest(CheckStatusActivity.this, "/iot/share_reqlist", null, "UTF-8");
                MyLog.i(TAG,"PATH_SHARE_REQLIST res = "+checkStr);
                // A null or empty share-list reply skips every later request and ends in
                // MSG_NET_ERROR at the bottom of run().
                if(checkStr!=null&&checkStr.length()>0){
                    try {
                        JSONObject jsonObject = new JSONObject(checkStr);
                        // hasNewShare changes only when status is success and reqlist exists;
                        // otherwise the previous value stays.
                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");
                            if ("success".equals(status)) {
                                //如果有申请分享的设备
                                if (jsonObject.has("reqlist")) {
                                    JSONArray reqlist = jsonObject.getJSONArray("reqlist");
                                    if (reqlist.length() > 0) {
                                        RunStatus.userInfo.hasNewShare = true;
                                    } else {
                                        RunStatus.userInfo.hasNewShare = false;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Unparsable share-list JSON aborts before the token check.
                        e.printStackTrace();
                        if (myHandler != null) {
                            mySendEmptyMessage(MSG_NET_ERROR);
                        }
                        return;
                    }
                    //向服务器核验token
                    String tokenStr = HttpsUtils.sendPostResquest(CheckStatusActivity.this, "/iot/token", null, "UTF-8");
                    MyLog.e(TAG, "PATH_GET_LOGIN_TOKEN res = " + tokenStr);
                    if (tokenStr != null && tokenStr.trim().length() > 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(tokenStr);
                            if (jsonObject.has("status")) {
                                String status = jsonObject.getString("status");
                                if ("success".equals(status)) {
                                    //判断token是否与服务器的token一致
                                    String resToken = "";
                                    if (jsonObject.has("token")) {
                                        resToken = jsonObject.getString("token");
                                    }
                                    // A reply token that differs from the stored login token leads
                                    // to the logout prompt instead of the device check.
                                    if (resToken != null && resToken.equals(RunStatus.userInfo.loginToken)) {
                                        //获取设备列表，与本地比较较验是否分享取消
                                        String devicelistStr = HttpsUtils.sendPostResquest(CheckStatusActivity.this, "/iot/devicelist", null, "UTF-8");
                                        // phaseDataList runs on this worker thread, edits the
                                        // shared device list and sends its own result code.
                                        phaseDataList(devicelistStr);
                                    } else {
                                        // token  不一致
                                        if (myHandler != null) {
                                            mySendEmptyMessage(MSG_NEED_LOGOUT);
                                        }
                                    }
                                    // Returning here keeps the network-error message below from
                                    // also being sent after a token result.
                                    return;
                                }
                            }
                            // 请求失败，网络不通
                            if (myHandler != null) {
                                mySendEmptyMessage(MSG_NET_ERROR);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // 网络不通
                            if (myHandler != null) {
                                mySendEmptyMessage(MSG_NET_ERROR);
                            }
                        }
                        return;
                    }
                    //token失败 网络不通
                    if (myHandler != null) {
                        mySendEmptyMessage(MSG_NET_ERROR);
                    }
                    return;
                } else {
                    MyLog.e(TAG,"PATH_SHARE_REQLIST未获取到数据!!!!");
                }
                //shareReqlist失败 网络不通
                if (myHandler != null) {
                    mySendEmptyMessage(MSG_NET_ERROR);
                }
            }
        }.start();
    }

    /**
     * Parses the device-list reply into UserDevice objects and drops from
     * RunStatus.userInfo.devices each local device whose address is absent from the server list,
     * recording a label for each dropped one in delSnArraylist. Devices that exist only on the
     * server are not added here. Sends MSG_OK when there is no local list to compare,
     * MSG_UPDATE_DATA after a comparison even if nothing was dropped, and MSG_NET_ERROR for a
     * null, empty or unparsable reply or one without devicelist.
     */
    private void phaseDataList(String devicelistStr) {
        MyLog.i(TAG, "PATH_GET_DEVICELIST res=" + devicelistStr);
        if (devicelistStr != null && devicelistStr.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(devicelistStr);
                if (jsonObject.has("devicelist")) {
                    JSONArray devicelist = jsonObject.getJSONArray("devicelist");
                    ArrayList<UserDevice> serverDevicesList = new ArrayList<>();
                    for (int j = 0; j < devicelist.length(); j++) {
                        UserDevice userDevice = new UserDevice();
                        JSONObject userObj = devicelist.getJSONObject(j);
                        // Each field is copied only when its key is present, so absent keys leave
                        // the UserDevice defaults.
                        if (userObj.has("name")) {
                            userDevice.setName(userObj.getString("name"));
                        }
                        if (userObj.has("sn")) {
                            userDevice.setAddr(userObj.getString("sn"));
                        }
                        if (userObj.has("type")) {
                            userDevice.setType(userObj.getInt("type"));
                            // Gateway names from the server are replaced by the localized gateway
                            // label, a hyphen and the serial, e.g. sn ABC gives <gateway
                            // label>-ABC.
                            if (userDevice.getType() == ConstantValue.TYPE_GW) {
                                //网关
                                userDevice.setName(getString(R.string.my_gw) + "-" + userDevice.getAddr());
                            }
                        }
                        if(userObj.has("token")){
                            userDevice.setToken(userObj.getString("token"));
                        }
                        if (userObj.has("master_user_id")) {
                            userDevice.setMasterUserId(userObj.getInt("master_user_id"));
                        }
                        if (userObj.has("version")) {
                            userDevice.setDeviceVersion(userObj.getString("version"));
                        }
                        if (userObj.has("feature")) {
                            userDevice.setFeature(userObj.getInt("feature"));
                        }
                        if (userObj.has("bound_gw_sn")) {
                            userDevice.setBoundGwSn(userObj.getString("bound_gw_sn"));
                        }
                        if (userObj.has("share_owner")) {
                            userDevice.setShareOwner(userObj.getString("share_owner"));
                        }
                        serverDevicesList.add(userDevice);
                    }
                    // With no local devices there is nothing that could have been unshared, so the
                    // comparison and the device-list update are skipped.
                    if (RunStatus.userInfo.devices == null || RunStatus.userInfo.devices.size() == 0) {
                        if (myHandler != null) {
                            mySendEmptyMessage(MSG_OK);
                        }
                        return;
                    }
                    //1.获取本地和服务器的设备列表,
                    //2.从本地设备列表中一个个找，在serverDevicesList中找相同，找到就从serverDevicesList移除，没找到就记录并从本地列表移除。
                    if (delSnArraylist != null) {
                        delSnArraylist.clear();
                    } else {
                        delSnArraylist = new ArrayList<String>();
                    }
                    int localDeviceSize = RunStatus.userInfo.devices.size();
                    int serverDeviceSize = serverDevicesList.size();
                    // The bound re-reads size() on each pass because missing devices are removed
                    // from the list in place.
                    for (int localPoint = 0; RunStatus.userInfo.devices != null && localPoint < RunStatus.userInfo.devices.size(); localPoint++) {
                        boolean isFind = false;
                        for (int serverFind = 0; serverFind < serverDevicesList.size(); serverFind++) {
                            if (RunStatus.userInfo.devices.get(localPoint).getAddr().equals(serverDevicesList.get(serverFind).getAddr())) {
                                isFind = true;
                                //找到，已分享
                                serverDevicesList.remove(serverFind);
                                break;
                            }
                        }
                        if (!isFind) {
                            //没找到,分享取消
                            if (RunStatus.userInfo.devices.get(localPoint).getType() == ConstantValue.TYPE_GW) {
                                delSnArraylist.add(getString(R.string.my_gw) + "(" + RunStatus.userInfo.devices.get(localPoint).getAddr() + ")");
                                RunStatus.userInfo.devices.remove(localPoint);
                                // After removing index localPoint the next device shifts into that
                                // slot, so stepping back makes the loop test it. Example: local
                                // A,B,C and server A,C: A matches (server left with C), B is
                                // missing and removed, localPoint returns to 1, C now at 1
                                // matches; local ends as A,C and delSnArraylist holds B's label.
                                localPoint--;
                            } else {
                                delSnArraylist.add(RunStatus.userInfo.devices.get(localPoint).getName() + "(" + RunStatus.userInfo.devices.get(localPoint).getAddr() + ")");
                                RunStatus.userInfo.devices.remove(localPoint);
                                localPoint--;
                            }
                        }
                    }
                    // The trimmed device list is handed to
                    // HttpsUtils.updateRunStatusUserInfoDevices before MSG_UPDATE_DATA is sent.
                    HttpsUtils.updateRunStatusUserInfoDevices(this);
                    if (myHandler != null) {
                        mySendEmptyMessage(MSG_UPDATE_DATA);
                    }
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 网络不通
        if (myHandler != null) {
            mySendEmptyMessage(MSG_NET_ERROR);
        }
    }

    @Override
    protected void onDestroy() {
        // Clean-up runs result dialog, then handler queue and field, then waiting dialog; nulling
        // myHandler turns the worker thread's later sends into no-ops.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (waitingDialg != null && waitingDialg.isShowing()) {
            waitingDialg.dismiss();
        }
        // Called on every destroy, whatever the check result was.
        MqttManager.getInstance().getHeart();
        super.onDestroy();
    }

    /**
     * Static with a weak reference so messages still queued do not keep a destroyed activity
     * reachable; each message first checks the activity is still there.
     */
    private static class MyHandler extends Handler {
        private WeakReference<CheckStatusActivity> activityRef = null;

        public MyHandler(CheckStatusActivity activity) {
            activityRef = new WeakReference<CheckStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                // Network errors and the no-local-device case both just close the screen;
                // hasNewShare may already have been updated by then.
                case MSG_NET_ERROR:
                case MSG_OK:
                    if (activityRef.get().waitingDialg.isShowing()) {
                        activityRef.get().waitingDialg.dismiss();
                    }
                    activityRef.get().finish();
                    break;
                case MSG_NEED_LOGOUT:
                    if (activityRef.get().waitingDialg.isShowing()) {
                        activityRef.get().waitingDialg.dismiss();
                    }
                    activityRef.get().showLogoutDialog();
                    break;
                case MSG_UPDATE_DATA:
                    if (activityRef.get().waitingDialg.isShowing()) {
                        activityRef.get().waitingDialg.dismiss();
                    }
                    activityRef.get().showShareCancle();
                    break;
            }
        }
    }

    /**
     * Builds the blocking waiting dialog; outside taps and the back key do not cancel it, so the
     * check cannot be skipped.
     */
    private void initProgressDialog() {
        waitingDialg = new ProgressDrawableAlertDialog(this, R.style.commonTipDialogStyle);
        waitingDialg.setCanceledOnTouchOutside(false);
        waitingDialg.setCancelable(false);
        waitingDialg.setRefreshingTv(getString(R.string.wait));
    }

    /**
     * Shows a one-button prompt that closes only through OK; OK logs out through the home SDK user
     * instance. On success the application logout runs with false and the activity finishes; on
     * error the message is toasted and the application logout runs with true, without finishing
     * here.
     */
    private void showLogoutDialog() {
        MyLog.e(TAG, "退出弹出窗");
        dialog = DialogUtils.get1ButtonDialog(CheckStatusActivity.this, getString(R.string.tip), getString(R.string.logout_tip), getString(R.string.ok),
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        TuyaHomeSdk.getUserInstance().logout(new ILogoutCallback() {
                            @Override
                            public void onSuccess() {
                                MainApplication.getInstance().logout(false);
                                finish();
                            }

                            @Override
                            public void onError(String code, String error) {
                                MyLog.e(TAG, "TuyaHomeSdk.getUserInstance().logout error:" + error);
                                showToast(CheckStatusActivity.this, error);
                                MainApplication.getInstance().logout(true);
                            }
                        });
                    }
                });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Joins the dropped-device labels with single spaces, e.g. Door(01) and Gw(02) give Door(01)
     * Gw(02), and passes the text as the format argument of shared_cancle. With nothing dropped
     * the activity just finishes.
     */
    private void showShareCancle(){
        if(delSnArraylist!=null&&delSnArraylist.size()>0){
            StringBuffer buffer = new StringBuffer();
            for(int i=0;i<delSnArraylist.size();i++){
                if(i!=0){
                    buffer.append(" ");
                }
                buffer.append(delSnArraylist.get(i));
            }
            if(dialog!=null&&dialog.isShowing()){
                dialog.dismiss();
            }
            dialog = DialogUtils.get1ButtonDialog(CheckStatusActivity.this, getString(R.string.tip),
                    getString(R.string.shared_cancle,buffer)
                    , getString(R.string.ok),
                    new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            // OK unwinds the stack: while an activity exists just below the top
                            // and is not MainFragmentActivity, it is finished and removed from the
                            // application's list, then the next one is checked.
                            while (MainApplication.getInstance().getBellowTopActivity() != null && !(MainApplication.getInstance().getBellowTopActivity() instanceof MainFragmentActivity)) {
                                Activity mainActivity = MainApplication.getInstance().getBellowTopActivity();
                                if (mainActivity != null) {
                                    mainActivity.finish();
                                }
                                //从列表中移除下层的Activity
                                MainApplication.getInstance().removeActivity(MainApplication.getInstance().getBellowTopActivity());
                            }
                            // If the unwinding ran out of activities, the check sees null and a
                            // new MainFragmentActivity is started before this one finishes.
                            if (!(MainApplication.getInstance().getBellowTopActivity() instanceof MainFragmentActivity)) {
                                MainFragmentActivity.startThisActivity(CheckStatusActivity.this, null, false, -1, false);
                            }
                            finish();
                        }
                    });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            finish();
        }
    }

    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    /**
     * Reads myHandler once into a local so the null check and the send use the same object even if
     * onDestroy nulls the field on the main thread between them.
     */
    private void mySendEmptyMessage(int what) {
        MyHandler handler = myHandler;
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}
