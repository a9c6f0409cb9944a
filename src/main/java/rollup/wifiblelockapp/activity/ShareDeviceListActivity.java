/*
 * Lists device shares in two tabs, shares the user gave to others and shares others gave to the
 * user, and lets the user revoke them. A pull-to-refresh on the recycler view starts
 * getShowShareList, which posts to the server on a worker thread, hands the returned array to
 * getMyShared or getHeShared, and sends the built beans to MyHandler, which swaps them into
 * shareBeans on the main thread. Revoking goes through a confirmation dialog, then an optional
 * removal of the Tuya home member when the device has a Tuya home id, then getDeviceDelete, whose
 * success message makes the handler drop the entry and refresh cached device data. Worker threads
 * reach the UI only through mySendMessage and mySendEmptyMessage, which do nothing once onDestroy
 * has nulled the handler, while isFreshing and isDeleteSharing gate tab switches and the success
 * toast.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.adpter.ShareDeviceListAdp;
import rollup.wifiblelockapp.bean.ShareDeviceListBean;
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
 * The activity is handed to the adapter as its OnDelete callback, so the row buttons for revoking
 * and for expanding a row come back into delete, myDelete and viewShare with the row index.
 */
public class ShareDeviceListActivity extends BaseActivity implements View.OnClickListener, ShareDeviceListAdp.OnDelete {
    private final String TAG = ShareDeviceListActivity.class.getSimpleName();

    private Button backBtn = null;
    /**
     * Tab buttons; the radio group listener draws the selected one in the active colour and the
     * other in the unselected colour.
     */
    private RadioButton verificationRbtn , othersVerificationRbtn = null;
    private AnimRFRecyclerView recyclerView = null;
    private RelativeLayout shareNoDataRl = null;
    /**
     * The only path from worker threads to the UI; onDestroy empties its queue and sets it to null
     * so results that arrive later are dropped.
     */
    private MyHandler myHandler = null;
    /**
     * Holds the bound_gw_sn of the last row that getHeShared read with that key, so a row without
     * the key is judged by the value left from an earlier row or an earlier refresh.
     */
    String boundGwSnList = null;
    private Dialog dialog = null;
    private RadioGroup mTabRadioGroup;

    /**
     * Message codes for MyHandler. LIST_FAIL carries a server error code in arg1, with -2 used
     * when no reply came or it could not be parsed; DELETE_SUC carries the row, the user index and
     * the type; the others carry nothing.
     */
    private static final int MSG_SHARE_DEVICE_LIST_SUC = 0;
    private static final int MSG_SHARE_DEVICE_LIST_FAIL = 1;
    private static final int MSG_SHARE_DEVICE_DELETE_SUC = 2;
    private static final int MSG_SHARE_DEVICE_OTHER_SUC = 3;
    private static final int MSG_TUYA_ERROR = 4;
    private static final int MSG_GET_TUYA_ACC_FAIL = 5;
    private static final int MSG_SHARE_DEVICE_DELETE_TOAST = 6;
    /**
     * Backing list of the adapter. It is refilled on each successful fetch and edited in place on
     * delete, both on the main thread, while the worker threads read it by row index.
     */
    private ArrayList<ShareDeviceListBean> shareBeans = null;
    private ShareDeviceListAdp adp = null;
    /**
     * Scratch lists that getMyShared fills for one device at a time: entry i of ownerList is a
     * receiver's app account and entry i of tuyaUserList is that receiver's Tuya account.
     */
    private ArrayList<String> ownerList = null;
    private ArrayList<String> tuyaUserList = null;
    /**
     * Set when a revoke is confirmed and cleared by the DELETE_TOAST case, which shows the success
     * toast only while the flag is set.
     */
    private volatile boolean isDeleteSharing = false;
    /**
     * Set in onRefresh and cleared in updateList; while it is set, the tab listener refuses to
     * switch, so a reply for one tab is not shown under the other.
     */
    private boolean isFreshing = false;//标识是否正在刷新
    /**
     * Read when a fetch starts, to choose the request type and the parser, and by the delete-toast
     * case to count the rows of the tab on screen.
     */
    private volatile boolean isShare = true;//true标识我的分享，false标识他人分享

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG, "onCreate---");
        setContentView(R.layout.activity_share_device_list);
        // initView must run first, because initData attaches the adapter and the listeners to the
        // views it looks up.
        initView();
        initData();
    }

    /**
     * Builds the adapter over shareBeans, wires the tab group and the pull-to-refresh listener,
     * and starts the first refresh for my shares, since isShare starts as true.
     */
    private void initData() {
        ownerList = new ArrayList<String>();
        tuyaUserList = new ArrayList<String>();
        myHandler = new MyHandler(this);
        shareBeans = new ArrayList<ShareDeviceListBean>();
        adp = new ShareDeviceListAdp(this, shareBeans, this,this);
        mTabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                MyLog.i("测试","点击");
                switch (checkedId) {
                    case R.id.rbtn_verification: {//我的分享
                        MyLog.i("测试","点击rbtn_verification isFreshing = " + isFreshing);
                        // A tab change during a fetch would put the old tab's reply under the new
                        // tab, so the change is refused with a toast.
                        if (!isFreshing) {
                            // Hide the empty-state panel until the new tab's result decides
                            // whether it is needed.
                            shareNoDataRl.setVisibility(RelativeLayout.GONE);
                            verificationRbtn.setTextColor(ShareDeviceListActivity.this.getResources().getColor(R.color.dev_active_text));
                            othersVerificationRbtn.setTextColor(ShareDeviceListActivity.this.getResources().getColor(R.color.tab_text_color_unselector));
                            isShare = true;
                            isFreshing = false;
                            // setRefresh only switches the list into its refreshing state; the
                            // fetch itself, and setting isFreshing back to true, happen in the
                            // load listener's onRefresh.
                            setRefresh();
                        } else {
                            showToast(ShareDeviceListActivity.this, getString(R.string.do_not_operate));
                            // Neither tab is left checked, while isShare keeps pointing at the tab
                            // whose fetch is still running.
                            othersVerificationRbtn.setChecked(false);
                            verificationRbtn.setChecked(false);
                        }
                    }
                    break;
                    case R.id.rbtn_verification_others: { //他人分享
                        MyLog.i("测试","点击rbtn_verification_others isFreshing = " + isFreshing);
                        if (!isFreshing) {
                            shareNoDataRl.setVisibility(RelativeLayout.GONE);
                            verificationRbtn.setTextColor(ShareDeviceListActivity.this.getResources().getColor(R.color.tab_text_color_unselector));
                            othersVerificationRbtn.setTextColor(ShareDeviceListActivity.this.getResources().getColor(R.color.dev_active_text));
                            isShare = false;
                            isFreshing = false;
                            setRefresh();
                        } else {
                            showToast(ShareDeviceListActivity.this, getString(R.string.do_not_operate));
                            othersVerificationRbtn.setChecked(false);
                            verificationRbtn.setChecked(false);
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        });
        AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adp);
        // Footer view: a centred small progress bar added under the rows.
        LinearLayout emptyView = new LinearLayout(this);
        emptyView.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyView.setLayoutParams(params);
        ProgressBar progressView = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        emptyView.addView(progressView);
        recyclerView.addFootView(emptyView);
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                // Blocks tab switching until updateList clears the flag, which happens on success,
                // on failure and when there is no network.
                isFreshing = true;
                if (Utils.IsHaveInternet(ShareDeviceListActivity.this)) {
                    // Drops receiver data left from an earlier fetch before getMyShared starts
                    // filling the scratch lists again.
                    if (ownerList != null && tuyaUserList != null) {
                        ownerList.clear();
                        tuyaUserList.clear();
                    }
                    getShowShareList(isShare);
                } else {
                    showToast(ShareDeviceListActivity.this, getString(R.string.net_unavailable));
                    // Without a network no request is made, but updateList still ends the refresh
                    // animation and clears isFreshing so the tabs unlock.
                    updateList();
                }
            }

            @Override
            public void onLoadMore() {
                // No paging is requested and the list comes in one reply, so load-more ends at
                // once.
                recyclerView.loadMoreComplate();
            }
        });
        // Initial fetch for the default tab.
        setRefresh();
        backBtn.setOnClickListener(this);
        verificationRbtn.setOnClickListener(this);
        othersVerificationRbtn.setOnClickListener(this);
    }

    /**
     * Shared entry point for the first load and for tab switches.
     */
    private void setRefresh() {
        recyclerView.setRefresh(true);
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        verificationRbtn = (RadioButton) findViewById(R.id.rbtn_verification);
        othersVerificationRbtn = (RadioButton) findViewById(R.id.rbtn_verification_others);
        mTabRadioGroup = (RadioGroup) findViewById(R.id.tabs_rg);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
        shareNoDataRl = (RelativeLayout) findViewById(R.id.rl_share_no_data);
    }

    @Override
    protected void onDestroy() {
        // Teardown: close any waiting dialog, then stop message delivery before clearing the
        // lists, so results from worker threads that are still running are dropped instead of
        // touching the cleared state.
        dismissWaitingDialog();
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (ownerList != null && tuyaUserList != null) {
            ownerList.clear();
            tuyaUserList.clear();
        }
        setDestroyDeviceList();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Empties shareBeans in place instead of replacing it, because this same list object was given
     * to the adapter in initData.
     */
    private void setDestroyDeviceList() {
        if (shareBeans != null) {
            shareBeans.clear();
        }
    }

    /**
     * Groups my outgoing shares by device. Rows whose bound_gw_sn is empty or the text null are
     * kept, their sn values are de-duplicated in first-seen order, and for each sn every matching
     * row adds one receiver. For example, rows (A,u1), (B,u2), (A,u3) give a bean A with users
     * [u1,u3] and a bean B with [u2]. Each receiver's Tuya account is fetched with a blocking
     * request, so this must run on a worker thread.
     */
    private void getMyShared(JSONArray array, boolean shareAccess) {
        ArrayList<ShareDeviceListBean> tempShared = new ArrayList<ShareDeviceListBean>();
        ArrayList<String> tempSn = new ArrayList<String>();
        try {
            String sharedSn = null;
            String deviceName = null;
            int deviceType = -1;
            String tuyaUser = null;
            String shareUser = null;
            String bound_gw_sn = null;
            for (int i = 0; i < array.length(); i++) {
                JSONObject temp = array.getJSONObject(i);
                // A row without bound_gw_sn keeps the value from the row before it.
                if (temp.has("bound_gw_sn")) {
                    bound_gw_sn = temp.getString("bound_gw_sn");
                }
                // Only devices that are not bound under a gateway are listed; both an empty string
                // and the literal text null count as unbound.
                if ((bound_gw_sn != null && bound_gw_sn.length() <= 0) || Objects.equals(bound_gw_sn, "null")) {
                    if (temp.has("sn")) {
                        sharedSn = temp.getString("sn");
                        tempSn.add(sharedSn);
                    }
                }
            }
            // De-duplicate while keeping first-seen order, so each device gets one bean and the
            // rows appear in server order.
            ArrayList<String> mTempSn = new ArrayList<String>();
            for (String str : tempSn) {
                if (!mTempSn.contains(str)) {// 如果str在mTempSn中不存在，则加入mTempSn
                    MyLog.i(TAG, "str =" + str);
                    mTempSn.add(str);
                }
            }
            for (int k = 0; k < mTempSn.size(); k++) {
                for (int j = 0; j < array.length(); j++) {
                    sharedSn = mTempSn.get(k);
                    JSONObject temp = array.getJSONObject(j);
                    if (temp.has("bound_gw_sn")) {
                        bound_gw_sn = temp.getString("bound_gw_sn");
                    }
                    // Same unbound test as the first pass; a row that passes but has no sn makes
                    // getString throw, which sends the whole fetch to the -2 failure branch.
                    if ((bound_gw_sn.length() <= 0) || Objects.equals(bound_gw_sn, "null")) {
                        if (sharedSn.equals(temp.getString("sn"))) {
                            if (temp.has("user")) {
                                shareUser = temp.getString("user");
                                MyLog.i(TAG, "存储分享出去的用户 = " + shareUser);
                                ownerList.add(shareUser);
                                // A failed lookup adds null, so receiver i stays paired with
                                // Tuya account i.
                                tuyaUser = null;
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("type", "tuya");
                                params.put("user", shareUser);
                                // Blocking lookup of this receiver's Tuya account, one request per
                                // receiver.
                                String postRsult = HttpsUtils.sendPostResquest(ShareDeviceListActivity.this, "/iot/extra_info_get", params, "UTF-8");
                                MyLog.i(TAG, "PATH_EXTRA_INFO_GET 返回：" + postRsult);
                                if (postRsult == null || !(postRsult.length() > 0)) {
                                    // Reported through mySendEmptyMessage, so repeated failures
                                    // collapse into one pending toast while the loop carries on.
                                    mySendEmptyMessage(MSG_GET_TUYA_ACC_FAIL);
                                } else {
                                    try {
                                        JSONObject tuyaAccount = new JSONObject(postRsult);
                                        // A reply without status success also leaves tuyaUser
                                        // null, but shows no toast.
                                        if (tuyaAccount.has("status") && "success".equals(tuyaAccount.getString("status"))) {
                                            tuyaUser = tuyaAccount.getString("tuya_user");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        mySendEmptyMessage(MSG_GET_TUYA_ACC_FAIL);
                                    }
                                }
                                tuyaUserList.add(tuyaUser);
                            }
                            // Type and name come from the last matching row; if no row has them,
                            // the values from the previous device carry over.
                            if (temp.has("type")) {
                                deviceType = temp.getInt("type");
                            }
                            if (temp.has("name")) {
                                deviceName = temp.getString("name");
                            }
                        }
                    }
                }
                // After the inner loop, sharedSn holds the current device's sn.
                if (sharedSn != null && sharedSn.length() > 0) {
                    MyLog.i(TAG, "需要存储的数据  sn = " + sharedSn + " name = " + deviceName
                            + " type = " + deviceType + " isType = " + shareAccess + " tuyaUser.size() = "
                            + tuyaUserList.size() + " owner.size() = " + ownerList.size());
                    // The bean gets copies of the scratch lists because the originals are cleared
                    // just below for the next device; owner and tuyaUser are set to the text null,
                    // since the receivers are held in the lists instead.
                    ArrayList<String> temp = new ArrayList<String>(ownerList);
                    ArrayList<String> temp2 = new ArrayList<String>(tuyaUserList);
                    tempShared.add(new ShareDeviceListBean(sharedSn, deviceName, deviceType
                            , shareAccess, "null", "null", temp2, temp));
                    if (ownerList != null && tuyaUserList != null) {
                        ownerList.clear();
                        tuyaUserList.clear();
                    }
                }
            }
            // The handler replaces shareBeans on the main thread, and only after the whole array
            // has been read, so a parse error part-way through leaves the old list in place.
            mySendMessage(Message.obtain(null, MSG_SHARE_DEVICE_LIST_SUC, tempShared));
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = new Message();
            // -2 is the code this class passes when it got no reply or could not parse it.
            msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
            msg.arg1 = -2;
            mySendMessage(msg);
        }
    }

    /**
     * Builds one bean per unbound row of shares given to me, with the sharing account as owner and
     * the logged-in user's own Tuya account as tuyaUser. Unlike getMyShared it does not merge rows
     * with the same sn and makes no network calls, and a field missing from a row keeps the
     * previous row's value.
     */
    private void getHeShared(JSONArray deivceList, boolean shareAccess) {
        ArrayList<ShareDeviceListBean> tempShared = new ArrayList<ShareDeviceListBean>();
        try {
            String owner = null;
            String sn = null;
            String name = null;
            int type = -1;
            for (int i = 0; i < deivceList.length(); i++) {
                JSONObject temp = deivceList.getJSONObject(i);
                if (temp.has("bound_gw_sn")) {
                    // Written to the field, so a missing key carries over across rows and across
                    // refreshes.
                    boundGwSnList = temp.getString("bound_gw_sn");
                }
                if ((boundGwSnList != null && boundGwSnList.length() <= 0) || Objects.equals(boundGwSnList, "null")) {
                    if (temp.has("owner")) {
                        owner = temp.getString("owner");
                    }
                    if (temp.has("sn")) {
                        sn = temp.getString("sn");
                    }
                    if (temp.has("type")) {
                        type = temp.getInt("type");
                    }
                    if (temp.has("name")) {
                        name = temp.getString("name");
                    }
                    // The same account for every row: the current user's, since on this tab the
                    // user is the one receiving the share.
                    String tuyaUser = RunStatus.userInfo.tuyaAcc;
                    MyLog.i(TAG, "获取分享设备列表为：deivceList=" + temp.toString());
                    if (sn != null && sn.length() > 0) {
                        MyLog.i(TAG, "需要存储的数据  sn = " + sn + " name = " + name
                                + " type = " + type + " isType = " + shareAccess + " tuyaUser = " + tuyaUser
                                + " owner = " + owner);
                        // The scratch lists are handed over as they stand; this tab never fills
                        // them.
                        tempShared.add(new ShareDeviceListBean(sn, name, type, shareAccess, tuyaUser, owner, tuyaUserList, ownerList));
                    }
                }
            }
            mySendMessage(Message.obtain(null, MSG_SHARE_DEVICE_LIST_SUC, tempShared));
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
            msg.arg1 = -2;
            mySendMessage(msg);
        }
    }

    /**
     * 获取显示的分享列表
     *
     * @param type true表示我分享给别人，false表示别人分享给我
     */
    private void getShowShareList(final boolean type) {
        // Runs the list request on a new thread and turns each outcome into a SUC or FAIL message,
        // so the handler ends up calling updateList and the refresh finishes.
        new Thread() {
            public void run() {
                super.run();
                HashMap<String, String> params = new HashMap<String, String>();
                String posturl = "/iot/share_devicelist";
                // The tab flag goes to the server as the text true or false.
                params.put("type", String.valueOf(type));
                String str = HttpsUtils.sendPostResquest(ShareDeviceListActivity.this, posturl, params, "UTF-8");
                MyLog.i(TAG, "str-->" + str);
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject result = new JSONObject(str);
                        if ("success".equals(result.getString("status"))) {
                            JSONArray deivceList = result.getJSONArray("deivcelist");
                            // An empty array is still a success: the handler gets an empty list
                            // and shows the no-data panel.
                            if (deivceList != null && deivceList.length() > 0) {
                                if (type) {
                                    getMyShared(deivceList, type);
                                } else {
                                    getHeShared(deivceList, type);
                                }
                            } else {
                                MyLog.i(TAG, "获取分享设备列表为空：deivceList=" + deivceList);
                                mySendMessage(Message.obtain(null, MSG_SHARE_DEVICE_LIST_SUC, new ArrayList<ShareDeviceListBean>()));
                            }
                        } else if (result.has("code")) {
                            // A failure status with a code passes the server's code on for the
                            // error toast; without a code, -2 is used.
                            int errCode = Integer.valueOf(result.getString("code"));
                            Message msg = new Message();
                            msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                            msg.arg1 = errCode;
                            mySendMessage(msg);
                        } else {
                            // obtain with two int arguments sets arg1 to -2 and arg2 to 0.
                            mySendMessage(Message.obtain(null, MSG_SHARE_DEVICE_LIST_FAIL, -2, 0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                    MyLog.i(TAG, "获取分享设备列表失败：res=" + str);
                }
            }
        }.start();
    }


    /**
     * 从涂鸦家庭中移除成员后删除设备分享
     *
     * @param type     类型
     * @param user     用户位置
     * @param position 设备位置
     * @param homeId   涂鸦家庭ID
     */
    private void deleteFromTuya(final boolean type, final int user, final int position, final long homeId) {
        // Removes the other party from the device's Tuya home before revoking the share on the
        // server. The account is the receiver's Tuya account at index user on my-share rows, or
        // the bean's own tuyaUser otherwise. If no home member has that account, including when it
        // is null after a failed lookup, the server revoke still runs.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // A null list ends the attempt with MSG_TUYA_ERROR, which closes the waiting
                // dialog and shows the Tuya error.
                if (shareBeans == null) {
                    mySendEmptyMessage(MSG_TUYA_ERROR);
                    return;
                }
                final String tuyaAccId ;
                if (type) {
                    MyLog.i(TAG, "position = " + position + " positionUser = " + user + " getUserList() = "
                            + shareBeans.get(position).getUserList().size() +" getTuyaUserList() = " + shareBeans.get(position).getTuyaUserList().get(user));
                    tuyaAccId = shareBeans.get(position).getTuyaUserList().get(user);
                } else {
                    MyLog.i(TAG, "getTuyaUser() = " + shareBeans.get(position).getTuyaUser() + " getOwner() = " + shareBeans.get(position).getOwner());
                    tuyaAccId = shareBeans.get(position).getTuyaUser();
                }
                // queryMemberList answers through callbacks, so the rest of the chain continues in
                // onSuccess and onError.
                TuyaHomeSdk.getMemberInstance().queryMemberList(homeId, new ITuyaGetMemberListCallback() {
                    @Override
                    public void onSuccess(List<MemberBean> memberBeans) {
                        for (int i = 0; memberBeans != null && i < memberBeans.size(); i++) {
                            MyLog.i(TAG, "i = " + i + " memberBeans.getAccount() = "
                                    + memberBeans.get(i).getAccount() + " memberBeans.getMemberId() = " + memberBeans.get(i).getMemberId()
                                    + " memberBeans.getRole() = " + memberBeans.get(i).getRole());
                            // Role 2 is only logged; it does not change which member is removed.
                            if (memberBeans.get(i).getRole() == 2) {
                                MyLog.i(TAG, "i = " + i + " 家庭的拥有着");
                            }
                            // Only the first member with a matching account is removed, and the
                            // return skips the fallback call below, so the server revoke runs
                            // once, from onSuccess.
                            if (memberBeans.get(i).getAccount().equals(tuyaAccId)) {
                                MyLog.i(TAG, "正在删除该成员 = " + tuyaAccId);
                                TuyaHomeSdk.getMemberInstance().removeMember(memberBeans.get(i).getMemberId(), new IResultCallback() {
                                    @Override
                                    public void onSuccess() {
                                        MyLog.i(TAG, "删除成员：" + tuyaAccId + "成功  device = " + shareBeans.get(position).getSn());
                                        getDeviceDelete(type, user, position);
                                    }

                                    @Override
                                    public void onError(String code, String error) {
                                        MyLog.i(TAG, "删除成员：" + tuyaAccId + "失败  code = " + code + " error = " + error);
                                        mySendEmptyMessage(MSG_TUYA_ERROR);
                                    }
                                });
                                return;
                            }
                        }
                        // No member matched, so the device is still revoked on the server.
                        getDeviceDelete(type, user, position);
                    }

                    @Override
                    public void onError(String code, String error) {
                        MyLog.i(TAG, "删除成员失败：" + tuyaAccId + "失败  code = " + code + " error = " + error);
                        // Without permission to remove members the share is still revoked on the
                        // server; any other error stops the chain here.
                        if (code.equals("PERMISSION_DENIED")){//没有删除权限
                            getDeviceDelete(type, user, position);
                        }else {
                            mySendEmptyMessage(MSG_TUYA_ERROR);
                        }
                    }

                });
            }
        }.start();
    }

    /**
     * 取消设备的分享
     */
    private void getDeviceDelete(final boolean type, final int user, final int position) {
        // Revokes one share on the server from a worker thread. For my shares the user sent is the
        // receiver's app account at index user; for shares given to me it is the bean's owner, and
        // user is not read. Non-success outcomes are reported as MSG_SHARE_DEVICE_LIST_FAIL, which
        // closes the dialog and shows the error text.
        new Thread() {
            @Override
            public void run() {
                String tuyaAccId;
                if (type) {
                    MyLog.i(TAG, "position = " + position + " positionUser = " + user + " shareBeans.get(position).getUserList() = "
                            + shareBeans.get(position).getUserList().size());
                    tuyaAccId = shareBeans.get(position).getUserList().get(user);
                } else {
                    tuyaAccId = shareBeans.get(position).getOwner();
                }
                HashMap<String, String> params = new HashMap<String, String>();
                String posturl = "/iot/delete_share";
                params.put("type", String.valueOf(type));
                params.put("device", shareBeans.get(position).getSn());
                params.put("user", tuyaAccId);
                String str = HttpsUtils.sendPostResquest(ShareDeviceListActivity.this, posturl, params, "UTF-8");
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject result = new JSONObject(str);
                        if (result.has("status")) {
                            if ("success".contentEquals(result.getString("status"))) {
                                MyLog.i(TAG, "types = " + type);
                                if (type) {
                                    MyLog.i(TAG, "getOwner() = " + shareBeans.get(position).getOwner() + " getSn() = " + shareBeans.get(position).getSn());
                                    // The unbind notice has to go out before the handler's
                                    // removal, because it reads the user's account from the same
                                    // list slot that is then deleted.
                                    MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(shareBeans.get(position).getUserList().get(user)),
                                            MqttUtils.getContentUnbind(shareBeans.get(position).getSn()), 2);
                                } else {
                                    // deleteMedia reads the bean's type and sn, so it must run
                                    // before the handler removes the bean.
                                    deleteMedia(shareBeans.get(position).getType(), shareBeans.get(position).getSn());//删除相册记录
                                }
                                mySendMessage(Message.obtain(null, MSG_SHARE_DEVICE_DELETE_SUC, position, user, type));
                                MyLog.i(TAG, "删除分享设备成功：res=" + str);
                            } else if (result.has("code")) {
                                // A failure status with a code passes the server's code to the
                                // toast; a missing code or a missing status gives -2.
                                int errCode = Integer.valueOf(result.getString("code"));
                                Message msg = new Message();
                                msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                                msg.arg1 = errCode;
                                mySendMessage(msg);
                                MyLog.i(TAG, "删除分享设备失败：res=" + str);
                            } else {
                                mySendMessage(Message.obtain(null, MSG_SHARE_DEVICE_LIST_FAIL, -2, 0));
                            }
                        } else {
                            mySendMessage(Message.obtain(null, MSG_SHARE_DEVICE_LIST_FAIL, -2, 0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mySendMessage(Message.obtain(null, MSG_SHARE_DEVICE_LIST_FAIL, -2, 0));
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                    MyLog.i(TAG, "删除分享设备失败：res=" + str);
                }
            }
        }.start();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; once the
     * reference is cleared, every message is ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ShareDeviceListActivity> wf = null;

        public MyHandler(ShareDeviceListActivity activity) {
            wf = new WeakReference<ShareDeviceListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wf.get() == null)
                return;
            switch (msg.what) {
                case MSG_SHARE_DEVICE_LIST_SUC:
                    // Results replace the list: clear and addAll into the same object the adapter
                    // reads, then updateList ends the refresh and unlocks the tabs.
                    wf.get().dismissWaitingDialog();
                    wf.get().setDestroyDeviceList();
                    wf.get().shareBeans.addAll((ArrayList<ShareDeviceListBean>) msg.obj);
                    wf.get().updateList();
                    if (wf.get().shareBeans != null && wf.get().shareBeans.size() > 0) {
                        // getCount runs after the adapter was notified and removes beans whose sn
                        // is an empty string.
                        wf.get().getCount();
                        wf.get().shareNoDataRl.setVisibility(RelativeLayout.GONE);
                    } else {
                        MyLog.i(wf.get().TAG, "没有获取到分享数据");
                        wf.get().shareNoDataRl.setVisibility(RelativeLayout.VISIBLE);
                    }
                    break;
                case MSG_SHARE_DEVICE_LIST_FAIL:
                    // List failures and delete failures share this case; updateList ends any
                    // refresh, and the toast text comes from the code in arg1.
                    wf.get().dismissWaitingDialog();
                    wf.get().updateList();
                    wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    break;
                case MSG_SHARE_DEVICE_DELETE_SUC: { //删除分享设备成功
                    // The share leaves the list here on the main thread: arg1 is the device row,
                    // arg2 the user and obj the type. Removing from both lists at the same index
                    // keeps user i's app account paired with Tuya account i. A share given to me,
                    // or my share with its last receiver, drops the whole bean so that no device
                    // row is left with no users.
                    ShareDeviceListBean bean = wf.get().shareBeans.get(msg.arg1);
                    if (!(Boolean) msg.obj || bean.getUserList().size() <= 1) {
                        wf.get().shareBeans.remove(msg.arg1);
                    } else {
                        bean.getUserList().remove(msg.arg2);
                        bean.getTuyaUserList().remove(msg.arg2);
                    }
                    wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    // Cached device data and the heartbeat are refreshed off the main thread; the
                    // toast message is sent only after both calls return.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            HttpsUtils.updateRunStatusUserInfoDevices(wf.get());
                            MqttManager.getInstance().getHeart();//获取最新设备列表
                            MyHandler.this.sendEmptyMessage(MSG_SHARE_DEVICE_DELETE_TOAST);
                        }
                    }.start();
                }
                break;

                case MSG_TUYA_ERROR:
                    wf.get().dismissWaitingDialog();
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.error_tuya));
                    break;

                case MSG_GET_TUYA_ACC_FAIL:
                    // This can arrive while getMyShared is still running, so updateList here can
                    // end the refresh before the list itself arrives.
                    wf.get().dismissWaitingDialog();
                    wf.get().updateList();
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.error_tuya_getacc));
                    break;

                case MSG_SHARE_DEVICE_DELETE_TOAST:{
                    wf.get().dismissWaitingDialog();
                    // The flag makes the success toast appear once per confirmed revoke.
                    if(wf.get().isDeleteSharing) {
                        wf.get().isDeleteSharing = false;
                        wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                        // Counts the rows of the tab on screen; zero shows the no-data panel.
                        if(wf.get().getShareCount(wf.get().isShare) <= 0) {
                            wf.get().shareNoDataRl.setVisibility(RelativeLayout.VISIBLE);
                        }
                        wf.get().showToast(wf.get(), wf.get().getString(R.string.delete_sharing_suc));
                    }
                }
                break;


                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button acts here; the tab buttons are registered too, but tab changes are
        // handled by the radio group listener.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * 查找网关下的锁
     *
     * @param boundGwSn 指定网关SN
     */
    private ArrayList<UserDevice> getLockUnderGw(String boundGwSn) {
        // Scans the cached device list for entries bound under the given gateway sn: a null input
        // gives null, and no match gives an empty list.
        if (boundGwSn == null)
            return null;
        ArrayList<UserDevice> device = new ArrayList<UserDevice>();
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (RunStatus.userInfo.devices.get(i).getBoundGwSn() != null
                    && RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(boundGwSn)) {
                device.add(RunStatus.userInfo.devices.get(i));
            }
        }
        return device;
    }

    /***
     * 去除空数据
     */
    private void getCount() {
        // Drops beans whose sn is an empty string. i is stepped back after each removal so the
        // element that slides into slot i is checked too; for example, [A, empty, B] removes slot
        // 1 and then tests B at index 1.
        MyLog.i(TAG, "shareBeans.size()" + shareBeans.size());
        for (int i = 0; shareBeans != null && i < shareBeans.size(); i++) {
            if (shareBeans.get(i).getSn() != null && shareBeans.get(i).getSn().length() <= 0 && shareBeans.size() > 0) {
                shareBeans.remove(i);
                i--;
            }
        }
    }

    /**
     * 获取分享设备对应的涂鸦家庭ID，找不到时返回0
     */
    private long getTuyaHomeid(String sn) {
        // Linear search of the cached Tuya device beans by sn. A null or empty sn, a missing list
        // or no match all return 0, which the delete paths read as no Tuya home, so the member
        // removal is skipped.
        for (int i = 0; sn != null && sn.length() > 0 && RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                MyLog.i(TAG, "device = " + sn);
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }
        return 0;
    }

    /**
     * 删除设备记录
     *
     * @param type 设备类型
     */
    private void deleteMedia(int type, String sn) {
        // Removes local album folders and records for a revoked device. Type 2 uses the sn itself
        // as the folder key; any other type treats the sn as a gateway and clears each lock bound
        // under it. Folder names drop the colons, so the address AA:BB:CC maps to the folder
        // AABBCC/.
        MyLog.i(TAG, "类型：" + type);
        if (type != 2) {
            ArrayList<UserDevice> temp = getLockUnderGw(sn);
            for (int i = 0; temp != null && i < temp.size(); i++) {
                String addr = temp.get(i).getAddr().replace(":", "");
                String realAddr = temp.get(i).getAddr();
                String pathTemp = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + addr + "/";
                MyLog.i(TAG, "filePath = " + pathTemp);
                // Media and message records are removed only when the folder delete reports
                // success; media rows are keyed by the colon-free address, message rows by the
                // original one.
                if (Utils.deleteDirectory(pathTemp)) {
                    MyLog.i(TAG, "删除本地相册记录成功 = " + addr);
                    Utils.deleteTuyaMedia(this, addr);
                    Utils.deleteMsgRecord(this, realAddr);
                }
            }
        } else {
            String pathTemp = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + sn.replace(":", "") + "/";
            MyLog.i(TAG, "filePath = " + pathTemp);
            if (Utils.deleteDirectory(pathTemp)) {
                MyLog.i(TAG, "删除本地相册记录成功 = " + sn);
                Utils.deleteTuyaMedia(this, sn.replace(":", ""));
                Utils.deleteMsgRecord(this, sn);
            }
        }
    }

    /**
     * Counts beans whose shareAccess equals type, which is the number of rows on one tab.
     */
    private int getShareCount(boolean type) {
        int count = 0;
        for (int i = 0; shareBeans != null && i < shareBeans.size(); i++) {
            if (shareBeans.get(i).getShareAccess() == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * Drops the message once onDestroy has nulled the handler.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null)
            myHandler.sendMessage(msg);
    }

    /**
     * Removes any pending message with the same code first, so repeated reports made before the
     * handler runs produce a single toast.
     */
    private void mySendEmptyMessage(int type) {
        if (myHandler != null) {
            if (myHandler.hasMessages(type)) {
                myHandler.removeMessages(type);
            }
            myHandler.sendEmptyMessage(type);
        }
    }

    /**
     * Revokes a share given to me. Any open dialog is closed first, so only one confirmation
     * shows. With a Tuya home id the member removal runs first; otherwise the server call runs
     * only when a network is available. user is -1 because this path reads the bean's owner
     * instead.
     */
    @Override
    public void delete(final int position) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(ShareDeviceListActivity.this,
                getString(R.string.tip),
                getString(R.string.delete_check),
                getString(R.string.cancel),
                getString(R.string.ok),
                null,
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        isDeleteSharing = true ;
                        MyLog.e(TAG,"点击删除= " + isDeleteSharing);
                        // The waiting dialog stays up until a handler case dismisses it.
                        showWaitingCustomDialog(getString(R.string.deleting_sharing), false, false);
                        // position is read here when OK is pressed and again on the worker
                        // threads, so the row must still sit at that index then.
                        long homeId = getTuyaHomeid(shareBeans.get(position).getSn());
                        MyLog.i(TAG, "点击删除 = homeId = " + homeId);
                        if (homeId > 0) {
                            deleteFromTuya(false, -1, position, homeId);
                        } else if (Utils.IsHaveInternet(ShareDeviceListActivity.this)) {
                            getDeviceDelete(false, -1, position);
                        } else {
                            dismissWaitingDialog();
                            showToast(ShareDeviceListActivity.this, getString(R.string.net_unavailable));
                        }
                    }
                });
        dialog.show();
    }


    /**
     * Same flow as delete, but for one receiver of my share: positionUser picks the receiver
     * inside the row and indexes both the receiver's app account list and Tuya account list.
     */
    @Override
    public void myDelete(final int position, final int positionUser) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(ShareDeviceListActivity.this,
                getString(R.string.tip),
                getString(R.string.delete_check),
                getString(R.string.cancel),
                getString(R.string.ok),
                null,
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        isDeleteSharing = true ;
                        MyLog.e(TAG,"点击删除= " + isDeleteSharing);
                        showWaitingCustomDialog(getString(R.string.deleting_sharing), false, false);
                        long homeId = getTuyaHomeid(shareBeans.get(position).getSn());
                        MyLog.i(TAG, "点击删除 = homeId = " + homeId);
                        if (homeId > 0) {
                            deleteFromTuya(true, positionUser, position, homeId);
                        } else if (Utils.IsHaveInternet(ShareDeviceListActivity.this)) {
                            getDeviceDelete(true, positionUser, position);
                        } else {
                            dismissWaitingDialog();
                            showToast(ShareDeviceListActivity.this, getString(R.string.net_unavailable));
                        }
                    }
                });
        dialog.show();
    }

    /**
     * The expand or collapse state lives in the adapter; the whole list is redrawn after the
     * change.
     */
    @Override
    public void viewShare(int position,boolean needRotation) {
        if (adp!=null){

            adp.updateItemDisplayStatus(position, needRotation);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Common end of every fetch: redraw, clear isFreshing so the tabs can switch again, and stop
     * the pull-to-refresh animation.
     */
    private void updateList() {
        recyclerView.getAdapter().notifyDataSetChanged();
        isFreshing = false;
        recyclerView.refreshComplate();
    }

}
