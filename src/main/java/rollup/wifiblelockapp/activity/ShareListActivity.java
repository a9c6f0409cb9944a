/*
 * Shows the users a device is shared with, and lets a row be removed after a confirmation. The
 * device address comes from the launching Intent. Pulling to refresh posts that address to the
 * server on a worker thread. The reply reaches MyHandler, which refills, on the main thread, the
 * list the adapter displays. A confirmed delete first removes the matching Tuya home member when
 * the device maps to a Tuya home, then asks the server to drop the share; otherwise it goes
 * straight to the server. Worker results reach the UI only as handler messages, and once the
 * activity is destroyed those messages are dropped.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sch.rfview.AnimRFRecyclerView;
import com.sch.rfview.manager.AnimRFLinearLayoutManager;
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

import rollup.wifiblelockapp.adpter.ShareListAdp;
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
 * Implements ShareListAdp.OnDelete so that the adapter can hand a row's position to delete(int).
 */
public class ShareListActivity extends BaseActivity implements View.OnClickListener,ShareListAdp.OnDelete {
    private final String TAG = ShareListActivity.class.getSimpleName();
    private Button backBtn = null;
    private Button addBtn = null;
    private AnimRFRecyclerView recyclerView = null;
    private RelativeLayout shareNoDataRl = null;
    /**
     * Device address from the "addr" extra. It is sent as the "device" parameter in every server
     * call and used as the sn looked up by getTuyaHomeid; when it is null the add button is
     * hidden.
     */
    private String addr = null;
    /**
     * The single list instance the adapter was built with. It is cleared, refilled and shrunk only
     * inside MyHandler, so the view and the data change together on the main thread.
     */
    private ArrayList<String> ownerArrayList=null;
    private ShareListAdp myAdp=null;
    private MyHandler myHandler=null;
    /**
     * Delete failures reuse MSG_SHARE_USER_LIST_FAIL; its arg1 carries either the server's code or
     * -2 when no usable reply was parsed.
     */
    private static final int MSG_SHARE_USER_LIST_SUC = 0;
    private static final int MSG_SHARE_USER_LIST_FAIL = 1;
    private static final int MSG_SHARE_DEVICE_DELETE_SUC = 2;
    private static final int MSG_TUYA_ERROR = 3;
    private static final int MSG_GET_TUYA_ACC_FAIL = 4;
    private static final int MSG_SHARE_DEVICE_DELETE_TOAST = 5;
    private static final int MSG_SHARE_USER_LIST_EMPTY = 6;
    private Dialog dialog = null;
    /**
     * Set when a delete is confirmed and cleared by MSG_SHARE_DEVICE_DELETE_TOAST. The success
     * toast is shown only while it is set.
     */
    private volatile boolean isDeleteSharing = false;
    /**
     * True from the start of a pull-to-refresh until updateList ends it; while it is set, the add
     * button only shows a toast.
     */
    private boolean isFreshing = false;


    /**
     * Read with a default of false and only forwarded to ShareActivity.
     */
    private  Boolean isGeBlDevice;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_list);

        addr = getIntent().getStringExtra("addr");

        isGeBlDevice = getIntent().getBooleanExtra("isGeBlDevice", false);

        // initView must run first, because initData uses the buttons and recyclerView that it
        // looks up.
        initView();
        initData();
    }

    private void initData() {
        ownerArrayList=new ArrayList<>();
        //实例化适配器
        myAdp = new ShareListAdp(ShareListActivity.this, ownerArrayList,ShareListActivity.this);
        //配置RecyclerView（linearlayout、gridlayout_两列...）
        AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(this);
        //设置布局管理器
        recyclerView.setLayoutManager(linearLayoutManager);
        //设置适配器
        recyclerView.setAdapter(myAdp);

        // Footer holding a small centered spinner, shown by the RecyclerView as its load-more row.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        linearLayout.addView(progressBar);
        recyclerView.addFootView(linearLayout);

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                isFreshing = true;
                // Without a network, updateList still runs so that the refresh indicator is closed
                // rather than left spinning.
                if(Utils.IsHaveInternet(ShareListActivity.this)){

                    getShowShareList();
                }else {
                    showToast(ShareListActivity.this,getString(R.string.net_unavailable));
                    updateList();
                }
            }

            @Override
            public void onLoadMore() {
                // The whole list arrives in one request, so load-more finishes at once without
                // fetching anything.
                recyclerView.loadMoreComplate();
            }
        });



        // The share list is fetched only from onRefresh, so this puts the screen into its
        // refreshing state.
        setRefresh();
        myHandler = new MyHandler(this);

        if (addr == null) {
            addBtn.setVisibility(View.GONE);
        }

        backBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);

    }

    private void setRefresh() {
        recyclerView.setRefresh(true);
    }

    /**
     * Redraws the rows. It also ends the pull-to-refresh, but only when one was in progress, so
     * calls made after a delete leave the indicator alone.
     */
    private void updateList() {
        recyclerView.getAdapter().notifyDataSetChanged();
        if (isFreshing) {
            isFreshing = false;
            recyclerView.refreshComplate();
        }
    }

    private void initView() {
        backBtn = findViewById(R.id.btn_back);
        addBtn = findViewById(R.id.btn_add);
        recyclerView = findViewById(R.id.animrfrecyclerview);
        shareNoDataRl=findViewById(R.id.rl_share_no_data);
        backBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);

    }


    /**
     * 获取分享用户列表
     */
    private void getShowShareList(){

        // The outcomes of the POST to /iot/share_userlist are: "success" with a non-empty userlist
        // sends MSG_SHARE_USER_LIST_SUC with the names. "success" with an empty array sends
        // MSG_SHARE_USER_LIST_EMPTY. Any other status that has a "code" sends FAIL with that code
        // in arg1. A reply without a code, malformed JSON or an empty reply sends FAIL with -2.
        // For example, {"status":"fail","code":"12"} gives arg1 12.
        new Thread(){
            @Override
            public void run() {
                super.run();
                ArrayList<String> deviceList=new ArrayList<>();
                HashMap<String, String> pars = new HashMap<String, String>();
                pars.put("device", addr);
                String str = HttpsUtils.sendPostResquest(ShareListActivity.this, "/iot/share_userlist", pars, "UTF-8");
                MyLog.i(TAG, "str-->" + str);
                if(str!=null&&str.length()>0){
                    try {
                        JSONObject result = new JSONObject(str);
                        if (String.valueOf("success").equals(result.getString("status"))) {
                            JSONArray deviceListArray= result.getJSONArray("userlist");
                            // getJSONArray throws when "userlist" is absent, so a success reply
                            // without that key ends in the catch as FAIL -2.
                            if(deviceListArray!=null&&deviceListArray.length()>0){

                                for (int i = 0; i < deviceListArray.length(); i++) {
                                    deviceList.add(deviceListArray.getString(i));
                                    MyLog.i(TAG,"获取设备分享用户列表成功：deivceList="+deviceListArray.getString(i));
                                }
                                // The handler clears and refills the list on the main thread
                                // rather than replacing it, because the adapter was built on this
                                // same ArrayList instance, so reassigning it would leave the
                                // adapter showing the old list.
                                mySendMessage(Message.obtain(null, MSG_SHARE_USER_LIST_SUC, deviceList));
                            }else {
                                MyLog.i(TAG,"获取设备分享用户列表为空：deivceList="+deviceListArray);
                                mySendEmptyMessage(MSG_SHARE_USER_LIST_EMPTY);
                            }

                        } else if (result.has("code")) {
                            int errorCode = Integer.valueOf(result.getString("code"));
                            Message message = new Message();
                            message.what = MSG_SHARE_USER_LIST_FAIL;
                            message.arg1 = errorCode;
                            mySendMessage(message);

                            MyLog.i(TAG,"获取设备分享用户列表失败：res="+str);
                        } else {
                            mySendMessage(Message.obtain(null, MSG_SHARE_USER_LIST_FAIL, -2, 0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message message = new Message();
                        message.what = MSG_SHARE_USER_LIST_FAIL;
                        message.arg1 = -2;
                        mySendMessage(message);
                    }

                }else {
                    Message message = new Message();
                    message.what = MSG_SHARE_USER_LIST_FAIL;
                    message.arg1 = -2;
                    mySendMessage(message);
                    MyLog.i(TAG,"获取设备分享用户列表失败：res="+str);
                }

            }
        }.start();



    }

    /**
     * The user is read from the row before the thread starts, so the request names the row that
     * was tapped. The POST to /iot/delete_share sends type as "true" or "false". Success goes back
     * as MSG_SHARE_DEVICE_DELETE_SUC. Every failure is reported as MSG_SHARE_USER_LIST_FAIL, with
     * the server code or -2.
     */
    private void getDeviceDelete(final boolean type, final String device, final int position){

        final String user = ownerArrayList.get(position);
        new Thread(){
            @Override
            public void run() {
                HashMap<String, String> pars = new HashMap<String, String>();
                pars.put("type", String.valueOf(type));
                pars.put("device", device);
                pars.put("user", user);
                String str = HttpsUtils.sendPostResquest(ShareListActivity.this, "/iot/delete_share", pars, "UTF-8");
                if(str!=null&&str.length()>0){
                    try {
                        JSONObject ret = new JSONObject(str);
                        if(ret.has("status")){
                            if(String.valueOf("success").contentEquals(ret.getString("status"))){

                                //통지앨리아스제거장치
                                if(type){
                                    // On server success with type true, an unbind message for the
                                    // device is published over MQTT on the removed user's
                                    // app-unbind notify topic before the UI is told.
                                    String content= MqttUtils.getContentUnbind(device);
                                    MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(user),content,2);
                                }

                                // arg1 carries the row index that the handler removes from
                                // ownerArrayList.
                                mySendMessage(Message.obtain(null, MSG_SHARE_DEVICE_DELETE_SUC, position, 0));
                                MyLog.i(TAG,"删除分享设备成功：res="+str);
                            }
                            else if(ret.has("code")){
                                int errorCode = Integer.valueOf(ret.getString("code"));
                                Message message = new Message();
                                message.what = MSG_SHARE_USER_LIST_FAIL;
                                message.arg1 = errorCode;
                                mySendMessage(message);
                            } else {
                                mySendMessage(Message.obtain(null, MSG_SHARE_USER_LIST_FAIL, -2, 0));
                            }
                        } else {
                            mySendMessage(Message.obtain(null, MSG_SHARE_USER_LIST_FAIL, -2, 0));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mySendMessage(Message.obtain(null, MSG_SHARE_USER_LIST_FAIL, -2, 0));
                    }
                }else {
                    Message message = new Message();
                    message.what = MSG_SHARE_USER_LIST_FAIL;
                    message.arg1 = -2;
                    mySendMessage(message);
                    MyLog.i(TAG,"删除分享设备失败：res="+str);
                }
            }
        }.start();
    }

    /**
     * Clears in place rather than replacing the list, because the adapter holds this exact
     * instance.
     */
    private void setDestroyDeviceList() {
        if (ownerArrayList != null && ownerArrayList.size() > 0) {
            ownerArrayList.clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1000 is the request code used when ShareActivity is started from the add button; any
        // other result goes to the base class.
        if(requestCode==1000&&resultCode==RESULT_OK){

            if (recyclerView != null) {

                setRefresh();
                recyclerView.getAdapter().notifyDataSetChanged();

            }



        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_add:

                // Adding is refused while a refresh is running.
                if (isFreshing) {
                    showToast(this, getString(R.string.do_not_operate));
                    return;
                }

                Intent intent=new Intent(this,ShareActivity.class);
                intent.putExtra("addr",addr);
                intent.putExtra("isGeBlDevice",isGeBlDevice);
                startActivityForResult(intent,1000);

                break;

        }

    }

    /**
     * Looks up the row user's Tuya account via /iot/extra_info_get with type "tuya". It then lists
     * the members of the given Tuya home, removes the member whose account matches, and only after
     * that calls getDeviceDelete. A missing account, a bad reply or a JSON error sends
     * MSG_GET_TUYA_ACC_FAIL, and then no server delete is made.
     */
    private void deleteFromTuya(final boolean type, final String device, final int position, final long tuyaHomeid){
        final String user = ownerArrayList.get(position);
        new Thread(){
            @Override
            public void run() {
                super.run();
                HashMap<String, String> pars = new HashMap<String, String>();
                pars.put("type","tuya");
                pars.put("user", user);
                String str = HttpsUtils.sendPostResquest(ShareListActivity.this, "/iot/extra_info_get", pars, "UTF-8");
                MyLog.i(TAG, "PATH_EXTRA_INFO_GET 返回：" + str);
                try {
                    if(str!=null&&str.length()>0){
                        JSONObject jsonObject = new JSONObject(str);
                        if(jsonObject.has("status")&&"success".equals(jsonObject.getString("status"))){
                            // getString throws when "tuya_user" is missing, which lands in the
                            // catch below as MSG_GET_TUYA_ACC_FAIL.
                            final String tuyaAcc = jsonObject.getString("tuya_user");

                            TuyaHomeSdk.getMemberInstance().queryMemberList(tuyaHomeid, new ITuyaGetMemberListCallback() {
                                @Override
                                public void onSuccess(List<MemberBean> list) {


                                    // Only the first member with a matching account is removed.
                                    // The return stops the loop and skips the call after it, so
                                    // getDeviceDelete runs once, from the removal callback.
                                    for (int i = 0; list != null && i < list.size(); i++) {
                                        if (list.get(i).getAccount().equals(tuyaAcc)) {
                                            TuyaHomeSdk.getMemberInstance().removeMember(list.get(i).getMemberId(), new IResultCallback() {
                                                @Override
                                                public void onError(String code, String error) {
                                                    MyLog.i(TAG, "删除成员：" + tuyaAcc + "失败  code = " + code + " error = " + error);
                                                    // A failed Tuya removal ends the chain: the server
                                                    // share is kept and the handler shows the generic
                                                    // Tuya error, because an empty message has arg1 0.
                                                    mySendEmptyMessage(MSG_TUYA_ERROR);
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    MyLog.i(TAG, "删除成员：" + tuyaAcc + "成功  device = " + device);
                                                    getDeviceDelete(type, device, position);
                                                }
                                            });
                                            return;
                                        }
                                    }

                                    // When no home member has the account, the server share is
                                    // still deleted.
                                    getDeviceDelete(type, device, position);


                                }

                                @Override
                                public void onError(String code, String error) {
                                    // A failed member query also stops before any server delete.
                                    mySendEmptyMessage(MSG_TUYA_ERROR);
                                }
                            });
                        } else {
                            mySendEmptyMessage(MSG_GET_TUYA_ACC_FAIL);
                        }
                    } else {
                        mySendEmptyMessage(MSG_GET_TUYA_ACC_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mySendEmptyMessage(MSG_GET_TUYA_ACC_FAIL);
                }
            }
        }.start();

    }


    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity alive.
     * Each message is ignored once the activity has been collected.
     */
    private static class MyHandler extends android.os.Handler {
        private WeakReference<ShareListActivity> activityRef = null;

        public MyHandler(ShareListActivity deviceShareActivity) {
            activityRef = new WeakReference<>(deviceShareActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            // Every message closes the waiting dialog, whatever its type.
            activityRef.get().dismissWaitingDialog();
            switch (msg.what) {
                case MSG_SHARE_USER_LIST_SUC:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().setDestroyDeviceList();
                    // obj is the ArrayList built in getShowShareList; the items are copied into
                    // the list the adapter shows.
                    activityRef.get().ownerArrayList.addAll((ArrayList<String>) msg.obj);
                    activityRef.get().shareNoDataRl.setVisibility(View.GONE);
                    activityRef.get().updateList();
                    break;
                case MSG_SHARE_USER_LIST_FAIL:
                case MSG_TUYA_ERROR:
                    activityRef.get().dismissWaitingDialog();
                    // arg1 is 0 only for empty messages such as MSG_TUYA_ERROR, which get the
                    // generic Tuya text. Any other value, for example -2 or a server code, is
                    // turned into text by ErrorCode.getHttpErrorString.
                    if (msg.arg1 == 0) {
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.error_tuya));
                    } else {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    }
                    activityRef.get().updateList();
                    break;
                case MSG_SHARE_DEVICE_DELETE_SUC:
                    // Drops any further delete-success messages still queued before this row is
                    // removed.
                    removeMessages(MSG_SHARE_DEVICE_DELETE_SUC);
                    // remove(int) removes by index, because arg1 is the position captured when the
                    // delete started.
                    activityRef.get().ownerArrayList.remove(msg.arg1);
                    activityRef.get().updateList();

                    // Reloads the user's device info and the MQTT heart off the main thread. It
                    // then queues MSG_SHARE_DEVICE_DELETE_TOAST on this same handler, so the
                    // success toast comes only after that refresh.
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();

                            HttpsUtils.updateRunStatusUserInfoDevices(activityRef.get());
                            MqttManager.getInstance().getHeart();
                            sendEmptyMessage(MSG_SHARE_DEVICE_DELETE_TOAST);

                        }
                    }.start();
                    break;
                case MSG_GET_TUYA_ACC_FAIL:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.error_tuya_getacc));
                    break;
                case MSG_SHARE_DEVICE_DELETE_TOAST:
                    activityRef.get().dismissWaitingDialog();
                    if(activityRef.get().isDeleteSharing){
                        activityRef.get().isDeleteSharing = false;
                        MyLog.i(activityRef.get().TAG,"删除成功 = "+activityRef.get().isDeleteSharing);
                        activityRef.get().recyclerView.getAdapter().notifyDataSetChanged();
                        // Shows the empty-state view once the last shared user is gone.
                        if(activityRef.get().ownerArrayList!=null&&activityRef.get().ownerArrayList.size()<=0){
                            activityRef.get().shareNoDataRl.setVisibility(View.VISIBLE);
                        }
                        activityRef.get().showToast(activityRef.get(),activityRef.get().getString(R.string.delete_sharing_suc));
                    }
                    break;
                case MSG_SHARE_USER_LIST_EMPTY:
                    activityRef.get().dismissWaitingDialog();
                    // An empty reply also clears any rows left from an earlier load, so stale
                    // users are not shown.
                    activityRef.get().setDestroyDeviceList();
                    activityRef.get().shareNoDataRl.setVisibility(View.VISIBLE);
                    activityRef.get().updateList();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Linear scan of the logged-in user's Tuya device beans by sn. It returns 0 for a null or
     * empty sn, a missing bean list or no match. For example, sn "A1" matching a bean with
     * tuyaHomeId 5 returns 5, which sends delete down the Tuya path.
     */
    private long getTuyaHomeid(String sn) {
        for (int i = 0; sn != null && sn.length() > 0 && RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        // Removing queued messages and nulling the handler means that results from worker threads
        // still running are dropped by mySendMessage and mySendEmptyMessage instead of touching a
        // destroyed UI.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if(dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Posts only while the handler exists, that is, until onDestroy.
     */
    private void mySendMessage(Message message) {
        if (myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }


    @Override
    public void delete(final int position) {
        //是否删除分享
        if(dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.delete_check), getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                isDeleteSharing = true;
                MyLog.e(TAG,"点击删除= "+isDeleteSharing);
                showWaitingCustomDialog(getString(R.string.deleting_sharing),false,false);
                // A positive Tuya home id routes the delete through deleteFromTuya; 0 means the
                // device has no Tuya home, and the server is called directly.
                final long tuyaHomeid = getTuyaHomeid(addr);
                if(tuyaHomeid>0){

                    // deleteFromTuya reads ownerArrayList at this index, so the position must
                    // still be inside the list.
                    if (ownerArrayList!=null&&ownerArrayList.size()>position&&position>-1) {
                       //--调用涂鸦删除
                        deleteFromTuya(true,addr,position,tuyaHomeid);
                    }
                }else {
                    // The server-only path checks the network first and closes the waiting dialog
                    // itself when there is none.
                    if(Utils.IsHaveInternet(ShareListActivity.this)){
                        getDeviceDelete(true,addr,position);
                    }else{
                        dismissWaitingDialog();
                        showToast(ShareListActivity.this,getString(R.string.net_unavailable));
                    }

                }

            }
        });
        dialog.show();
    }
}
