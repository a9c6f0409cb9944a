/*
 * Shows the fingerprint or finger-vein entries stored on the connected Bluetooth lock, and lets
 * the user add, delete or clear them. A refresh or load-more request, or the query after an add,
 * is built through BlueProfile, sent with the base class's sendMessage(), and timed by a 5-second
 * Timer. The reply arrives in handlerBackMsg(), which parses list records into fingerPrints or
 * applies a deletion, then posts to MyHandler to notify the adapter and end the spinner. A timeout
 * is posted as MSG_FACE_REGIST_TIMEOUT, which turns into MSG_UPDATE_FAIL and then MSG_UPDATE_LIST,
 * so every request ends in the same UI cleanup. The flags isFreshing, isLoading and isSysWithDev,
 * plus totolCount and deletingPosition, carry state between a request and its reply.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sch.rfview.AnimRFRecyclerView;
import com.sch.rfview.manager.AnimRFLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.activity.FingerAddVideoActivity;
import rollup.wifiblelockapp.adpter.FingerPrintConfigAdp;
import rollup.wifiblelockapp.bean.FingerPrintBean;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 指纹配置
 */
public class FingerPrintConfigActivity extends BlueBaseActivity implements FingerPrintConfigAdp.OnDelete, View.OnClickListener {
    private final String TAG = FingerPrintConfigActivity.class.getSimpleName();
    /**
     * Request code for AddFingerPrintActivity; onActivityResult only re-queries when it sees this
     * code together with RESULT_OK.
     */
    private final int REQEST_CODE = 1000;
    private final int REQEST_RESULT = REQEST_CODE + 1;

    /**
     * Message ids handled by MyHandler. A timeout is posted as 4, handled as 2, and 2 posts 1, so
     * a failed or expired request also ends with the list refreshed and the spinners stopped.
     */
    private final static int MSG_UPDATE_LIST = 1;
    private final static int MSG_UPDATE_FAIL = 2;
    private final static int MSG_GET_DELETE_FAIL = 3;
    private final static int MSG_FACE_REGIST_TIMEOUT = 4;

    private TextView infoTV = null;
    private RelativeLayout noDataRl = null;// 无数据显示
    private Button backBtn = null;
    private Button clearBtn = null;
    private AnimRFRecyclerView recyclerView = null;
    private TextView fingerAddTv = null;
    private RelativeLayout fingerAddRl = null;
    private ImageView fingerImage = null;
    private RelativeLayout addDeviceRl = null;
    private TextView fingerAddTv1 = null;

    private FingerPrintConfigAdp adp = null;
    /**
     * The same list object is handed to the adapter in onCreate, so it is changed in place (clear,
     * add, remove) and never reassigned, or the adapter would keep showing stale rows.
     */
    private ArrayList<FingerPrintBean> fingerPrints = null;
    private MyHandler myHandler = null;
    /**
     * Index into fingerPrints of the row whose delete is pending; -1 marks the clear-all request,
     * and handlerBackMsg uses this sign to pick single or full removal.
     */
    private int deletingPosition = -1;//要删除的项的位置
    /**
     * True only after a list or delete reply has been handled; refresh and load-more reset it, and
     * the add buttons refuse to open the add screen while it is false.
     */
    private boolean isSysWithDev = false;//是否与蓝牙同步了
    private boolean isFreshing = false;//是否下拉刷新中
    private boolean isLoading = false;//是否加载更多中
    /**
     * Total taken from bytes 1 and 2 of the last list reply, then lowered by one on each single
     * deletion and set to 0 on clear-all.
     */
    private int totolCount = 0;//总的有效数
    private boolean isVein = false;//是不是静脉专用页面
    private boolean addSuc = false;//添加成功的回调
    private Dialog dialog = null;

    /**
     * At most one pending timeout: startTiming cancels the previous Timer before making a new one,
     * and any reply that reaches MSG_UPDATE_LIST or MSG_UPDATE_FAIL cancels it.
     */
    private Timer TimeoutTimer = null;//蓝牙操作超时Timer

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_print_config);

        // With isVein true the title, icon and empty-list texts switch to the finger-vein strings,
        // and the add button opens FingerAddVideoActivity instead of AddFingerPrintActivity.
        isVein = getIntent().getBooleanExtra("isVein", false);

        infoTV = (TextView) findViewById(R.id.tv_info);
        backBtn = (Button) findViewById(R.id.btn_back);
        clearBtn = (Button) findViewById(R.id.btn_clear);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
        fingerAddTv = (TextView) findViewById(R.id.tv_finger_add);
        fingerAddRl = (RelativeLayout) findViewById(R.id.rl_add_finger);
        fingerImage = (ImageView) findViewById(R.id.image_finger);
        addDeviceRl = (RelativeLayout) findViewById(R.id.rl_add_device);
        fingerAddTv1 = (TextView) findViewById(R.id.tv_finger_add_1);
        noDataRl = (RelativeLayout) findViewById(R.id.rl_no_data);

        TextView titleTv = (TextView) findViewById(R.id.tv_title);

        //设置单双文本
        String simpleTxt = null;
        if (isVein) {
            simpleTxt = getString(R.string.ipc_add) + getString(R.string.finger_vein);
            titleTv.setText(getString(R.string.vena));
            fingerImage.setBackgroundResource(R.mipmap.add_vena_iocn);
        } else {
            simpleTxt = getString(R.string.ipc_add) + getString(R.string.fingerprint);
            fingerImage.setBackgroundResource(R.mipmap.add_finger_iocn);
        }

        fingerAddTv1.setText(simpleTxt);
        fingerAddTv.setText(simpleTxt);

        backBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        fingerAddRl.setOnClickListener(this);
        addDeviceRl.setOnClickListener(this);

        fingerPrints = new ArrayList<>();
        adp = new FingerPrintConfigAdp(this, fingerPrints, this, isVein);
        myHandler = new MyHandler(this);

        // Hook kept by the base class for a send that times out; it drops the sync flag and closes
        // whichever spinner, refresh or load-more, is still open, so the user can retry.
        sendMsgTimeoutCallback = new SendMsgTimeoutCallback() {
            @Override
            public void sendMsgTimeout() {
                isSysWithDev = false;
                if (isFreshing) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.refreshComplate();
                    isFreshing = false;
                }
                if (isLoading) {
                    isLoading = false;
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.loadMoreComplate();
                }
            }
        };

        // The footer is a centered small ProgressBar that the list shows while more entries are
        // loading.
        AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adp);
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(new ProgressBar(FingerPrintConfigActivity.this, null, android.R.attr.progressBarStyleSmall));
        recyclerView.addFootView(layout);
        // Both callbacks clear isSysWithDev first, so the add buttons stay blocked until the reply
        // to this request has been handled.
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {

                isSysWithDev = false;
                MyLog.d(TAG, "设置刷新 isSysWithDev=" + isSysWithDev);
                isFreshing = true;
                refreshDatas();
            }

            @Override
            public void onLoadMore() {
                isSysWithDev = false;
                MyLog.d(TAG, "设置加载 isSysWithDev=" + isSysWithDev);
                isLoading = true;
                loadmoreDatas();
            }
        });

        // Puts the list into its refreshing state as the screen opens; the listener is set just
        // above, before this call.
        recyclerView.setRefresh(true);//开始下拉刷新
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 刷新
     */
    private void refreshDatas() {
        MyLog.i(TAG, "上拉查看开始");
        // The timer starts before the request is sent, so even an early reply finds a timer that
        // its handling can cancel.
        startTiming();
        // Passes 0xffff where load-more passes the next id; the byte 0x05 is sent as given.
        // isFreshing is already true, so the reply replaces the list.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetfingerPrints(RunStatus.currentLock.getUserIMEI(), 0xffff, (byte) 0x05));
        sendMessage();
    }

    /**
     * 加载更多
     */
    private void loadmoreDatas() {
        MyLog.i(TAG, "下拉查看开始");
        startTiming();
        // Asks for entries that start one id past the last shown entry: with a last id of 12 the
        // request starts at 13. With an empty list there is nothing to continue from, so the
        // spinner is closed at once and the screen counts as synced.
        if (fingerPrints.size() != 0) {
            listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetfingerPrints(RunStatus.currentLock.getUserIMEI(), fingerPrints.get(fingerPrints.size() - 1).getId() + 1, (byte) 0x05));
            sendMessage();
        } else {
            recyclerView.loadMoreComplate();
            isLoading = false;
            isSysWithDev = true;
        }
    }


    /**
     * 添加成功后的请求
     */
    private void queryAssignmentBytes(byte id) {
        MyLog.i(TAG, "添加成功查看开始");
        startTiming();
        // Sends the same list request as refresh, with the caller's byte in place of 0x05; both
        // callers pass 0x01 after a successful add.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetfingerPrints(RunStatus.currentLock.getUserIMEI(), 0xffff, id));
        sendMessage();
    }

    /**
     * 开始超时计时
     */
    private void startTiming() {
        MyLog.i(TAG, "开始计时");
        // Cancelling first keeps an older timer from firing a second timeout. TimerTask runs on
        // the Timer's own thread, so it only posts a message and never touches views.
        pauseTiming();
        TimeoutTimer = new Timer();
        TimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_FACE_REGIST_TIMEOUT);
            }
        }, 5 * 1000);
    }

    /**
     * 停止超时计时
     */
    private void pauseTiming() {

        MyLog.i(TAG, "停止计时");

        // A cancelled Timer cannot be scheduled again, which is why startTiming always builds a
        // new one.
        if (null != TimeoutTimer) {
            TimeoutTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer, drops the timeout hook and clears queued handler messages, so nothing
        // pending can reach this activity's views after it is destroyed.
        pauseTiming();
        sendMsgTimeoutCallback = null;
        if (null != myHandler) myHandler.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Does the same follow-up as onActivityResult when an intent carrying addSuc=true reaches
        // this activity; the vein add path is started with startActivity and no request code.
        addSuc = intent.getBooleanExtra("addSuc", false);

        MyLog.i(TAG, "onNewIntent---addSuc=" + addSuc);

        if (addSuc) {
            MyLog.i(TAG, "回调成功");
            queryAssignmentBytes((byte) 0x01);
            recyclerView.setRefresh(true);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();

        // Dispatches on the reply type the base class has just parsed into data. Byte 0 is the
        // status, 0 meaning success; any other value is sent on as an error code.
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        MyLog.d(TAG, "指静脉 dataType结果=" + dataType);

        if (ConstantValue.FUNC_GET_FINGER_PRINT == dataType) {
            MyLog.d(TAG, "解析密码结果=" + (data[0] & 0xff));
            // A successful list reply needs at least 4 bytes, since byte 3 holds the record count;
            // a shorter one is treated as a failure.
            if (data[0] == 0) {
                if (data.length > 3) {//查询密码返回的数据
                    // Byte 3 is used as the number of records in this reply. A value of 0 means no
                    // further entries: the end of the list, or no entries at all.
                    int length = data[3];
                    MyLog.d(TAG, "解析密码列表数=" + length);
                    if (length > 0) {
                        // 下拉刷新时需要清理之前的数据
                        if (isFreshing) {
                            // Only a refresh replaces the list; load-more appends, and the query
                            // after an add does not clear it unless a refresh is running.
                            fingerPrints.clear();
                        }
                        noDataRl.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // Parsing runs on the UI thread. Only after it has finished does
                        // MSG_UPDATE_LIST notify the adapter and end the refresh or load spinner.
                        phasefingerPrints(data);
                        mySendEmptyMessage(MSG_UPDATE_LIST);
                    } else {
                        // An empty refresh reply means the lock now holds no entries, so the old
                        // rows are removed and the empty view is shown.
                        if (fingerPrints != null && isFreshing) {
                            fingerPrints.clear();
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                        //count==0 最后一页
                        if (fingerPrints.size() == 0) {
                            if (isVein) {
                                infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.finger_vein)));
                            } else {
                                infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.fingerprint)));
                            }

                            noDataRl.setVisibility(View.VISIBLE);
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                        // Posted in the empty case too, so MSG_UPDATE_LIST still cancels the timer
                        // and closes the refresh or load-more spinner.
                        mySendEmptyMessage(MSG_UPDATE_LIST);
                    }
                } else {
                    // Reply whose status is 0 but which has no count byte; it is reported as a
                    // failure using the status value 0, so the handler shows no toast for it.
                    Message message = new Message();
                    message.what = MSG_UPDATE_FAIL;
                    message.arg1 = (data[0] & 0xff);//返回错误码
                    if (myHandler != null) {
                        mySendMessage(message);
                    }
                }
            } else {
                Message message = new Message();
                message.what = MSG_UPDATE_FAIL;
                message.arg1 = (data[0] & 0xff);//返回错误码
                if (myHandler != null) {
                    mySendMessage(message);
                }
            }
            // Set after any list reply, good or failed, so the add buttons work once the lock has
            // answered.
            isSysWithDev = true;
            MyLog.d(TAG, "查看指纹 isSysWithDev=" + isSysWithDev);
            //删除指纹
        } else if (ConstantValue.FUNC_DEL_FINGER_PRINT == dataType) {
            MyLog.i(TAG, "FUNC_DEL_FINGER_PRINT---删除结果：" + data[0]);
            if (data[0] == 0) {
                showToast(this, getString(R.string.suc));

                // deletingPosition is still set to the confirmed row, so the database record is
                // removed by that row's id before the row itself leaves the list.
                if (deletingPosition >= 0) {
                    DBUtils.deleteLockFpInfo(this, RunStatus.currentLock.getDeviceAddr(), fingerPrints.get(deletingPosition).getId());
                    fingerPrints.remove(deletingPosition);
                    // Kept from going below 0 so the limit check in onClick never sees a negative
                    // count.
                    if (totolCount > 0) totolCount--;
                    if (fingerPrints.size() <= 0) {
                        if (isVein)
                            infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.finger_vein)));
                        else
                            infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.fingerprint)));

                        noDataRl.setVisibility(View.VISIBLE);
                    }
                    deletingPosition = -1;
                } else {
                    // Clear-all path: the local database records for this lock address and every
                    // row are dropped, and the count goes to 0.
                    DBUtils.deleteAllLockFpInfo(this, RunStatus.currentLock.getDeviceAddr());
                    fingerPrints.clear();
                    totolCount = 0;
                    noDataRl.setVisibility(View.VISIBLE);
                }

                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Message message = new Message();
                message.what = MSG_GET_DELETE_FAIL;
                message.arg1 = (data[0] & 0xff);//返回错误码
                if (myHandler != null) {
                    mySendMessage(message);
                }
            }
            isSysWithDev = true;
            MyLog.d(TAG, "删除指纹 isSysWithDev=" + isSysWithDev);
            // The progress dialog shown when the delete was confirmed is closed on both success
            // and failure.
            pd.dismiss();//进度条消失
        } else {
            // Any other reply type only closes the progress dialog; no list state changes.
            MyLog.e(TAG, "handlerBackMsg  ERROR!!!!");
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }


    private void phasefingerPrints(byte[] data) {

        int offset = 0;
        // Fewer than 4 bytes has no count, so nothing is parsed and totolCount stays as it was.
        if (data == null || data.length < 4) {
            return;
        }
        // Big-endian 16-bit total: bytes 0x01 and 0x2C give 256 + 44 = 300.
        totolCount = ((data[offset + 1] & 0xff) << 8) + (data[offset + 2] & 0xff);

        // Record count, read as a byte; records start at offset 4.
        int count = data[offset + 3];
        offset = 4;
        for (int i = 0; i < count; i++) {
            // Stops at the first record whose 11 fixed bytes would pass the end of the buffer, so
            // a short reply yields only the whole records before it.
            if (offset + 11 > data.length) {
                break;
            }
            // Each record starts with a 16-bit id (0x00, 0x07 gives 7), then two 32-bit big-endian
            // timestamps in seconds, then the name length byte. The leading 0xffL keeps the top
            // byte from going negative.
            int id = ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
            long startTime = ((data[offset + 2] & 0xffL) << 24) + ((data[offset + 3] & 0xff) << 16) + ((data[offset + 4] & 0xff) << 8) + (data[offset + 5] & 0xff);
            long endTime = ((data[offset + 6] & 0xffL) << 24) + ((data[offset + 7] & 0xff) << 16) + ((data[offset + 8] & 0xff) << 8) + (data[offset + 9] & 0xff);
            int len = data[offset + 10] & 0xff;
            // The name bytes must fit too; if not, parsing stops here and this record is not
            // added.
            if (offset + 11 + len > data.length) {
                break;
            }
            byte[] name = new byte[len];
            System.arraycopy(data, offset + 11, name, 0, len);
            // Each record takes 25 bytes, 11 fixed bytes plus 14 more that begin with the name, so
            // the next record starts 25 bytes on whatever len is.
            offset = offset + 11 + 14;

            String startTimeSting = null;
            String endTimeSting = null;
            int zero_time = 0;//时间被否被设置  1为为被设置，0为已被设置
            // A start time of 0 marks the entry as having no time limit: both strings stay null
            // and zero_time is 1. Otherwise seconds are turned into milliseconds before
            // formatting.
            if (startTime == 0) {
                zero_time = 1;
            } else {
                startTimeSting = Utils.getTimeStringFromTimeStamp(startTime * 1000, "yyyy.MM.dd HH:mm:ss");
                endTimeSting = Utils.getTimeStringFromTimeStamp(endTime * 1000, "yyyy.MM.dd HH:mm:ss");
            }

            // The name bytes are decoded with the platform default charset.
            String nameStr = new String(name);
            FingerPrintBean item = new FingerPrintBean(id, nameStr, startTimeSting, endTimeSting, zero_time);
            fingerPrints.add(item);
            MyLog.d(TAG, "解析密码列表=" + fingerPrints.get(i).getName());
        }
    }


    @Override
    protected void onStop() {
        // The progress dialog belongs to this window, so it is closed when the activity stops,
        // whatever request it was shown for.
        if (pd.isShowing()) {
            pd.dismiss();
        }
        super.onStop();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
        MyLog.i(TAG, "onActivityResult---回调");
        // After a successful fingerprint add, the list is re-queried and the refresh state turned
        // on, so the reply replaces the list.
        if (requestCode == REQEST_CODE && resultCode == RESULT_OK) {
            MyLog.i(TAG, "回调成功");
            queryAssignmentBytes((byte) 0x01);
            recyclerView.setRefresh(true);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, arg2);
    }

    @Override
    public void delete(int position) {
        // Only one dialog is kept: a confirm dialog that is still open is closed before a new one
        // replaces it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(this,
                getString(R.string.tip),
                getString(R.string.delete_check),
                getString(R.string.cancel),
                getString(R.string.ok),
                null,
                new DialogUtils.DialogButtonClickListener() {

                    @Override
                    public void onClick() {
                        pd.show();
                        // Recorded before sending so handlerBackMsg knows which row the delete
                        // reply is for. The id is read from the row now, while the list still
                        // holds it.
                        deletingPosition = position;
                        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeleteFingerPrint(RunStatus.currentLock.getUserIMEI(), fingerPrints.get(position).getId()));
                        sendMessage();
                    }
                });
        dialog.show();
    }

    /**
     * 清除确认
     */
    private void cleanFpCheck() {
        // Clear-all asks for confirmation only when rows are shown; with none, a toast says there
        // is nothing to delete and no request is sent.
        if (fingerPrints != null && fingerPrints.size() > 0) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = DialogUtils.get2ButtonDialog(this,
                    getString(R.string.tip),
                    getString(R.string.clean_fp_check),
                    getString(R.string.cancel),
                    getString(R.string.ok),
                    null,
                    new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            pd.show();
                            // 0xffff as the id requests deletion of all entries; deletingPosition
                            // is set to -1 for this path.
                            deletingPosition = -1;
                            listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeleteFingerPrint(RunStatus.currentLock.getUserIMEI(), 0xffff));
                            sendMessage();
                        }
                    });
            dialog.show();
        } else {
            String simple;
            if (isVein) {
                simple = getString(R.string.finger_vein);
            } else {
                simple = getString(R.string.fingerprint);
            }
            showToast(this, getString(R.string.none_to_delete_record, simple));
        }
    }

    /**
     * 监听点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_clear:
                cleanFpCheck();
                break;
            case R.id.rl_add_finger:
            case R.id.rl_add_device:
                MyLog.d(TAG, "点击添加指纹 isSysWithDev=" + isSysWithDev);
                // Adding needs a handled reply from the lock and a total below
                // ConstantValue.MAX_FINGER_NUMS; either failing check only shows a toast.
                if (!isSysWithDev) {
                    showToast(this, getString(R.string.not_syn_with_lock));
                    return;
                }
                // totolCount is the lock's total from the last list reply, lowered on deletion,
                // not the size of the list shown here.
                if (totolCount >= ConstantValue.MAX_FINGER_NUMS) {
                    showToast(this, getString(R.string.reach_the_max));
                    return;
                }

                // Only the fingerprint path is started for a result; the vein path's follow-up is
                // handled in onNewIntent.
                if (isVein) {
                    Intent intent = new Intent(this, FingerAddVideoActivity.class);
                    intent.putExtra("isVein", isVein);
                    startActivity(intent);
                } else {
                    startActivityForResult(new Intent(this, AddFingerPrintActivity.class), REQEST_CODE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Both send helpers skip posting when the handler is null.
     */
    private void mySendMessage(Message message) {
        if (null != myHandler) {
            myHandler.sendMessage(message);
        }
    }

    private void mySendEmptyMessage(int msgId) {
        if (null != myHandler) {
            myHandler.sendEmptyMessage(msgId);
        }
    }

    /**
     * 销毁当前的activity
     */
    private void finishActivityOnUiThread() {
        // Lets finish be called from Bluetooth callbacks whatever thread they arrive on; it always
        // runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void blClosed() {
        // When the Bluetooth adapter closes or the lock disconnects, the screen closes, since
        // every action here needs the link.
        super.blClosed();
        // 销毁当前的activity
        finishActivityOnUiThread();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        // 销毁当前的activity
        finishActivityOnUiThread();
    }

    /**
     * Static with a WeakReference so queued messages do not hold the activity; each message checks
     * the reference first and drops out once the activity is gone.
     */
    private static class MyHandler extends Handler {
        private WeakReference<FingerPrintConfigActivity> wf = null;

        public MyHandler(FingerPrintConfigActivity activity) {
            wf = new WeakReference<FingerPrintConfigActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wf.get() == null)
                return;

            switch (msg.what) {
                case MSG_UPDATE_LIST:
                    // Cancels the timeout, redraws the rows, and ends whichever spinner is still
                    // open, resetting its flag so the next pull can start.
                    wf.get().pauseTiming();

                    wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    if (wf.get().isFreshing) {
                        wf.get().isFreshing = false;
                        wf.get().recyclerView.refreshComplate();
                    }
                    if (wf.get().isLoading) {
                        wf.get().isLoading = false;
                        wf.get().recyclerView.loadMoreComplate();
                    }

                    break;
                case MSG_UPDATE_FAIL:
                    wf.get().pauseTiming();

                    if (wf.get().fingerPrints.size() == 0) {
                        wf.get().infoTV.setText(R.string.error_and_retry);
                        wf.get().noDataRl.setVisibility(View.VISIBLE);
                    }

                    if (wf.get().pd.isShowing()) {
                        wf.get().pd.dismiss();
                    }

                    if (msg.arg1 > 0)
                        wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    // Failures also pass through MSG_UPDATE_LIST so the timer stops and the
                    // spinners close. If the list is empty, the empty view shows the retry text.
                    sendEmptyMessage(MSG_UPDATE_LIST);
                    break;
                case MSG_GET_DELETE_FAIL:
                    if (wf.get().pd.isShowing()) {
                        wf.get().pd.dismiss();
                    }

                    if (msg.arg1 > 0)
                        wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    break;
                case MSG_FACE_REGIST_TIMEOUT://蓝牙操作超时
                    // A timeout is handled as a failure with arg1 0, so the screen is reset but no
                    // error toast is shown.
                    sendEmptyMessage(MSG_UPDATE_FAIL);
                    break;
                default:
                    break;
            }
        }
    }
}
