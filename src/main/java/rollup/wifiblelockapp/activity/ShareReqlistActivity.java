/*
 * Shows the pending lock share requests from the server's /iot/share_reqlist endpoint and lets the
 * user accept or reject one. Network calls run on plain threads and report back only through
 * MyHandler messages, so shareReqBeans and the adapter change only on the main thread. Accepting
 * records the chosen lock's sn, reloads the list and finds the entry again by that sn. Entries
 * with a positive home id first go through the Tuya member invitation call, and the result is then
 * reported to /iot/share_response. A successful response removes the entry and refreshes user info
 * and devices, and an MQTT share_confirm event on the share topic offers to reload the list.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.sch.rfview.AnimRFRecyclerView;
import com.sch.rfview.manager.AnimRFLinearLayoutManager;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.adpter.ShareReqAdp;
import rollup.wifiblelockapp.bean.ShareReqBean;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

public class ShareReqlistActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = ShareReqlistActivity.class.getSimpleName();
    private Button backBtn = null;
    private AnimRFRecyclerView recyclerView = null;
    private ShareReqAdp adp = null;
    /**
     * The adapter holds this same list object, so the handler replaces its contents with clear and
     * addAll instead of assigning a new list.
     */
    private ArrayList<ShareReqBean> shareReqBeans = null;
    /**
     * MSG_REQ_LIST_SUC and MSG_MSG_REQ_SUC both carry a freshly parsed list in obj; only the
     * second goes on to accept the chosen share.
     */
    private static final int MSG_REQ_LIST_SUC = 1;
    private static final int MSG_REQ_LIST_FAIL = 2;
    private static final int MSG_TUYA_SHARE_ACTION_FAIL = 3;
    private static final int MSG_SHARE_ACTION_SUC = 4;
    private static final int MSG_SHARE_ACTION_FAIL = 5;
    private static final int MSG_UPDATE_USERINFO_COMPLETE = 6;
    private static final int MSG_MSG_REQ_SUC = 7;
    private MyHandler myHandler = null;
    private boolean isFreshing = false;
    /**
     * Set only after the server confirms an action, so an empty list on first load never sends the
     * user to the main screen.
     */
    private boolean dealAction =false;  //记录当前页面是否进行有确认分享和取消分享的动作

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_reqlist);
        backBtn = findViewById(R.id.btn_back);
        recyclerView = findViewById(R.id.animrfrecyclerview);
        backBtn.setOnClickListener(this);
        shareReqBeans = new ArrayList<>();
        adp = new ShareReqAdp(this, shareReqBeans);
        // The handler is created on the main thread in onCreate, so it is bound to the main looper
        // and every message case runs there.
        myHandler = new MyHandler(this);
        AnimRFLinearLayoutManager mLayoutManager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adp);
        // A pull refresh reloads with showTip true, which only replaces the list. The list has no
        // paging, so load-more ends at once.
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                isFreshing = true;
                refreshDatas(true);
            }

            @Override
            public void onLoadMore() {
                recyclerView.loadMoreComplate();
            }
        });

        adp.setOnItemClickListener(new ShareReqAdp.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A row tap opens the reject/accept dialog for that adapter position.
                showTipDialog(position);
            }
        });

    }

    /**
     * showTip picks the success message. With true, the handler only swaps the list; with false,
     * it also resumes the pending accept. An empty response, a non-success status or a JSON error
     * all end in MSG_REQ_LIST_FAIL, which only stops the refresh animation.
     */
    private void refreshDatas(boolean showTip) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // This is a blocking HTTPS call with no form fields, which is why it runs on a
                // worker thread.
                String res = HttpsUtils.sendPostResquest(ShareReqlistActivity.this, "/iot/share_reqlist", null, "UTF-8");
                MyLog.i(TAG, "PATH_SHARE_REQLIST res = " + res);
                if (res != null && res.length() > 0) {
                    // The entries are read into a new list, which the handler puts in place of
                    // the old ones on the main thread. If parsing fails, the old list stays and
                    // MSG_REQ_LIST_FAIL is sent.
                    ArrayList<ShareReqBean> beans = new ArrayList<>();
                    try {
                        JSONObject root = new JSONObject(res);
                        if (root.has("status")) {
                            if ("success".equals(root.getString("status"))) {
                                // A success status without reqlist still sends an empty list,
                                // which clears the page.
                                if (root.has("reqlist")) {
                                    JSONArray jsonArray = root.getJSONArray("reqlist");
                                    setReqlist(jsonArray, beans);
                                }
                                if(showTip){
                                    mySendMessage(Message.obtain(null, MSG_REQ_LIST_SUC, beans));
                                }else{
                                    // 直接处理分享任务
                                    mySendMessage(Message.obtain(null, MSG_MSG_REQ_SUC, beans));
                                }
                                // Returning here skips the failure message at the end of run.
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    MyLog.e(TAG, "PATH_SHARE_REQLIST未获取到数据!!!!");
                }
                mySendEmptyMessage(MSG_REQ_LIST_FAIL);
            }
        }.start();

    }

    /**
     * Keys that are missing leave the bean's defaults in place. A JSON error ends the loop, but
     * the entries parsed before it stay in beans.
     */
    private void setReqlist(JSONArray jsonArray, ArrayList<ShareReqBean> beans) {
        try {
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                ShareReqBean shareReqBean = new ShareReqBean();
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.has("sn")) {
                    shareReqBean.sn = obj.getString("sn");
                }
                if (obj.has("user_id")) {
                    shareReqBean.userId = obj.getInt("user_id");
                }
                if (obj.has("mobile")) {
                    shareReqBean.mobile = obj.getString("mobile");
                }
                if (obj.has("email")) {
                    shareReqBean.email = obj.getString("email");
                }
                if (obj.has("tuya_home_id")) {
                    // isTuya is set only when the key is present: a home id of 12345 gives true,
                    // while 0 or a negative id gives false.
                    shareReqBean.homeId = obj.getLong("tuya_home_id");
                    if (shareReqBean.homeId > 0) {
                        shareReqBean.isTuya = true;
                    } else {
                        shareReqBean.isTuya = false;
                    }
                }
                beans.add(shareReqBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Puts the list into its refreshing state each time the activity starts; the MQTT dialog
        // buttons reload the list the same way.
        recyclerView.setRefresh(true);
    }

    @Override
    public void mqttUpdate(String topic, String message) {
        // Only the share topic is handled here. Every other topic goes to the base activity.
        if (topic.equals(MqttUtils.getShareMsgTopic())) {
            try {
                JSONObject object = new JSONObject(message);
                if (object.has("event")) {
                    if ("share_confirm".equals(object.getString("event"))) {
                        // This global flag is cleared by the handler once the list becomes empty.
                        RunStatus.userInfo.hasNewShare = true;
                        showNewShareDialog();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            super.mqttUpdate(topic, message);
        }
    }

    private void showNewShareDialog() {
        // One dialog field is shared with showTipDialog, so any dialog already open is dismissed
        // before the field is replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Both buttons do the same thing and reload the list.
        dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.new_share_info), getString(R.string.known), getString(R.string.string_goto), new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                recyclerView.setRefresh(true);
            }
        }, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                recyclerView.setRefresh(true);
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removing pending messages and nulling the handler makes mySendMessage and
        // mySendEmptyMessage drop results from threads that finish after destruction.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
        MyLog.i(TAG, TAG + "===========onDestroy");
    }

    /**
     * Written by showTipDialog on the main thread; MSG_MSG_REQ_SUC reads it to check that a row
     * was picked. volatile makes writes visible to other threads.
     */
    private volatile int positon = -1;  //当前添加分享的位置
    /**
     * After a reload, rows may move, so the lock's sn rather than its index identifies the request
     * being accepted.
     */
    private volatile String singleSn = null; //当前进行确认添加分享的锁

    /**
     * Posts the lock's sn with accept or reject. On success, arg1 carries the position so the
     * handler can remove that row. On a non-success status with a code, arg1 carries the code. Any
     * other failure sends arg1 0, which gives a generic toast.
     */
    private void requestRubyDealShare(int position, boolean isAccept) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> map = new HashMap<>();
                // The list is read on the worker thread, so position must still be a valid index
                // when the thread runs.
                map.put("device", shareReqBeans.get(position).sn);
                if (isAccept) {
                    map.put("result", "accept");//accept
                } else {
                    map.put("result", "reject");//reject
                }
                String res = HttpsUtils.sendPostResquest(ShareReqlistActivity.this, "/iot/share_response", map, "UTF-8");
                MyLog.i(TAG, "PATH_SHARE_RESPONE 请求结果：" + res);
                if (res != null && res.length() > 0) {
                    try {
                        JSONObject root = new JSONObject(res);
                        if (root.has("status")) {
                            if ("success".equals(root.getString("status"))) {
                                // The handler removes the entry at arg1 on the main thread.
                                mySendMessage(Message.obtain(null, MSG_SHARE_ACTION_SUC, position, 0)); //移除掉已添加的信息
                                return;
                            } else {
                                if (root.has("code")) {
                                    // A code of 0 or less falls back to the generic fail text in
                                    // the handler.
                                    Message msg = new Message();
                                    msg.what = MSG_SHARE_ACTION_FAIL;
                                    msg.arg1 = root.getInt("code");
                                    if (myHandler != null) {
                                        mySendMessage(msg);
                                    }
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mySendEmptyMessage(MSG_SHARE_ACTION_FAIL);
            }
        }.start();
    }

    /**
     * The waiting dialog shown here is closed by either failure message or by
     * MSG_UPDATE_USERINFO_COMPLETE after a success. The index comes from singleSn, not from the
     * row that was tapped.
     */
    private void doAction(final boolean accept) {
        showWaitingDialog();
        final int position = getNewSubscript();
        // For Tuya entries the server is told only after the SDK call succeeds, so an SDK error
        // leaves the request pending on the server.
        if (shareReqBeans.get(position).isTuya) {
            MyLog.i(TAG, "是否接受分享邀请 shareReqBeans.get(position).homeId = " + shareReqBeans.get(position).homeId);
            TuyaHomeSdk.getMemberInstance().processInvitation(shareReqBeans.get(position).homeId, accept, new IResultCallback() {
                @Override
                public void onSuccess() {
                    // The SDK callback uses the position captured before the call, so the row must
                    // not move while the invitation is processed.
                    requestRubyDealShare(position, accept);
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    MyLog.i(TAG, "接受分享失败 error= " + errorMsg + " 错误码 = " + errorCode);
                    mySendEmptyMessage(MSG_TUYA_SHARE_ACTION_FAIL);
                }
            });
        } else {
            requestRubyDealShare(position, accept);
        }
    }


    // 获取最新的添加分享锁地址的所在下标
    private int getNewSubscript() {
        // Returns -1 when no entry carries singleSn; if several match, the last one wins.
        // singleSn must already have been set by the accept button, or equals() fails.
        int postion = -1;
        for (int i = 0; shareReqBeans != null && i < shareReqBeans.size(); ++i) {
            if (singleSn.equals(shareReqBeans.get(i).sn)) {
                postion = i;  //替换成靠后的版本数据
            }
        }
        return postion;
    }


    private Dialog dialog = null;

    // 处理分享请求时提示
    private void showTipDialog(final int positon) {
        // The parameter shadows the field, so both button listeners below use the tapped index,
        // while the field is read later by the handler.
        this.positon = positon;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(ShareReqlistActivity.this, "", getString(R.string.accpet_user_share_tip), getString(R.string.share_refuse), getString(R.string.share_accept), new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                // Reject goes straight to the server with the tapped index, without a reload or a
                // waiting dialog.
                requestRubyDealShare(positon, false);
            }
        }, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                // For a valid index, accept records the sn and reloads without the tip, so the
                // accept resumes in MSG_MSG_REQ_SUC against fresh data. Otherwise the list is only
                // reloaded.
                if (shareReqBeans != null && positon >= 0 && positon < shareReqBeans.size()) {
                    singleSn = shareReqBeans.get(positon).sn;
                    MyLog.i(TAG, "当前需要接受锁的地址：" + singleSn);
                    refreshDatas(false);
                } else {
                    refreshDatas(true);
                }

            }
        });
        dialog.show();
    }

    /**
     * Runs after a successful accept or reject. It reloads the user's devices and the MQTT
     * heartbeat off the main thread, then signals completion.
     */
    private void updateUserInfos() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                HttpsUtils.updateRunStatusUserInfoDevices(ShareReqlistActivity.this);
                MqttManager.getInstance().getHeart();
                mySendEmptyMessage(MSG_UPDATE_USERINFO_COMPLETE);
            }
        }.start();
    }

    /**
     * Both send helpers drop the message once onDestroy has nulled the handler.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * A weak reference lets a destroyed activity be collected while messages are pending;
     * handleMessage returns early when it is gone.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ShareReqlistActivity> wf = null;

        public MyHandler(ShareReqlistActivity shareReqlistActivity) {
            wf = new WeakReference<>(shareReqlistActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (wf.get() == null) return;
            switch (msg.what) {
                case MSG_REQ_LIST_SUC:
                    // Swaps the contents in place so that the adapter, which holds this list, sees
                    // the new rows.
                    wf.get().shareReqBeans.clear();
                    wf.get().shareReqBeans.addAll((ArrayList<ShareReqBean>) msg.obj);
                    // When no requests are left, the global new-share flag is cleared.
                    if (wf.get().shareReqBeans == null || wf.get().shareReqBeans.size() == 0) {
                        RunStatus.userInfo.hasNewShare = false;
                    }
                    wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    wf.get().recyclerView.refreshComplate();
                    break;
                case MSG_REQ_LIST_FAIL:
                    wf.get().recyclerView.refreshComplate();
                    break;
                case MSG_TUYA_SHARE_ACTION_FAIL:
                    wf.get().dismissWaitingDialog();
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.error_tuya));
                    break;
                case MSG_SHARE_ACTION_SUC:
                    // arg1 is an int, so remove(int) deletes by index: a request accepted at
                    // position 2 removes the third row.
                    wf.get().shareReqBeans.remove(msg.arg1);
                    wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    if (wf.get().shareReqBeans == null || wf.get().shareReqBeans.size() == 0) {
                        RunStatus.userInfo.hasNewShare = false;
                    }
                    // Marks that an action happened on this page, which together with an empty
                    // list later leads to the main screen.
                    wf.get().dealAction = true;
                    wf.get().updateUserInfos();
                    break;
                case MSG_SHARE_ACTION_FAIL:
                    wf.get().dismissWaitingDialog();
                    // A positive arg1 is a server error code mapped to text; 0 comes from the
                    // empty failure message.
                    if (msg.arg1 > 0) {
                        wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    } else {
                        wf.get().showToast(wf.get(), R.string.fail);
                    }
                    break;
                case MSG_UPDATE_USERINFO_COMPLETE:
                    wf.get().dismissWaitingDialog();
                    wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    // Both conditions are needed, so the page is left only when the user's own
                    // action emptied the list.
                    if (wf.get().shareReqBeans.size() <= 0 && wf.get().dealAction) {
                        MainFragmentActivity.startThisActivityWithNewTask(wf.get(), null, false, -1, false);
                    }
                    break;
                case MSG_MSG_REQ_SUC:
                    // The list is swapped in place first, so that getNewSubscript searches the
                    // reloaded entries.
                    wf.get().shareReqBeans.clear();
                    wf.get().shareReqBeans.addAll((ArrayList<ShareReqBean>) msg.obj);
                    wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    // Accepts only if a row was picked and the reloaded list still holds its
                    // lock. Otherwise the share is treated as withdrawn.
                    if (wf.get().positon >= 0 && wf.get().getNewSubscript() >= 0) {
                        wf.get().doAction(true);
                    } else {
                        wf.get().showToast(wf.get(), R.string.sharing_canceled);
                    }
                    break;
            }

        }
    }


}
