/*
 * Shows the iris records stored on the current Bluetooth lock in a pull-to-refresh list, and lets
 * the user delete one record, delete all of them, or open the add screen. Each list or delete
 * request is built by BlueProfile into listBytes and sent with sendMessage. Replies arrive in
 * handlerBackMsg, which decodes list pages with phaseIris into iriss, the list the adapter shows.
 * A five-second Timer started before each list request posts a timeout to MyHandler, which turns
 * it into a failure and then a list update that closes any open spinner. The flags isFreshing,
 * isLoading and isSysWithDev track which request is pending, and adding is refused until a reply
 * has set isSysWithDev.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import rollup.wifiblelockapp.adpter.IrisConfigAdp;
import rollup.wifiblelockapp.bean.IrisBean;
import rollup.wifiblelockapp.bean.LockDevice;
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
 * 虹膜配置Activity
 */
public class IrisConfigActivity extends BlueBaseActivity implements IrisConfigAdp.OnDelete,View.OnClickListener {
    //log
    private final String TAG = IrisConfigActivity.class.getSimpleName();
    private Context mContext;
    //ui
    private TextView  infoTV = null;
    /**
     * Shown with a message in infoTV when the list is empty or loading failed.
     */
    private RelativeLayout noDataRl = null;
    private Button backBtn = null, clearBtn = null;
    private AnimRFRecyclerView recyclerView = null;

    private TextView irisAddTv = null;
    private RelativeLayout addIrisRl = null, addDeviceRl = null, noData1Rl = null;

    private IrisConfigAdp adp = null;
    //data
    private ArrayList<IrisBean> iriss = null;

    //handler
    private final static int MSG_UPDATE_LIST = 1, MSG_UPDATE_FAIL = 2, MSG_GET_DELETE_FAIL = 3, MSG_FACE_REGIST_TIMEOUT = 4;
    /**
     * Receives list, failure, timeout and delete-failure messages; mySendMessage and
     * mySendEmptyMessage drop messages while it is null.
     */
    private MyHandler myHandler = null;

    /**
     * Index in iriss of the record whose single delete is pending; -1 marks a clear-all request,
     * so the delete reply chooses between removing one row and wiping the list by its sign.
     */
    private int deletingPosition = -1;
    /**
     * isSysWithDev becomes true once a list or delete reply is handled and gates the add buttons;
     * isFreshing and isLoading mark a pending pull-to-refresh or load-more so the matching
     * completion call is made once.
     */
    private boolean isSysWithDev = false, isFreshing = false, isLoading = false;
    /**
     * Total irises reported by the lock in bytes 1-2 of a list reply, not the number of loaded
     * rows; used for the add limit.
     */
    private int totolCount = 0;

    /**
     * Passed on to AddIrisActivity through the same "device" extra.
     */
    private LockDevice lockDevice = null;

    /**
     * REQEST_CODE tags the AddIrisActivity launch so onActivityResult can recognise its result.
     */
    private final int REQEST_CODE = 1000, REQEST_RESULT = 1001;
    /**
     * Only one confirmation dialog is kept; opening a new one dismisses the old.
     */
    private Dialog dialog = null;

    //定时器
    private Timer TimeoutTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iris_config);
        mContext=this;

        lockDevice = getIntent().getParcelableExtra("device");

        // initView must run before initData, which uses recyclerView.
        initView();
        initData();
    }

    private void initView() {
        infoTV = (TextView) findViewById(R.id.tv_info);
        noDataRl = (RelativeLayout) findViewById(R.id.rl_no_data);
        backBtn = (Button) findViewById(R.id.btn_back);
        clearBtn = (Button) findViewById(R.id.btn_clear);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);

        irisAddTv = (TextView) findViewById(R.id.tv_iris_add);
        addIrisRl = (RelativeLayout) findViewById(R.id.rl_add_iris);
        addDeviceRl = (RelativeLayout) findViewById(R.id.rl_add_device);
        noData1Rl = (RelativeLayout) findViewById(R.id.rl_no_data_1);

        backBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        addIrisRl.setOnClickListener(this);
        addDeviceRl.setOnClickListener(this);
    }

    private void initData() {
        //ui
        iriss = new ArrayList<>();
        // The adapter is given iriss itself; the code here only changes that list in place and
        // then notifies the adapter.
        adp = new IrisConfigAdp(this, iriss, this);
        recyclerView.setAdapter(adp);
        //myhandler
        myHandler = new MyHandler(this);
        //blue
        sendMsgTimeoutCallback = new SendMsgTimeoutCallback() {
            @Override
            public void sendMsgTimeout() {
                // Timeout hook stored in the base class field: marks the list unsynced and closes
                // whichever of the refresh or load-more spinners is still open.
                isSysWithDev = false;
                if(isFreshing) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.refreshComplate();
                    isFreshing = false;
                }
                if(isLoading) {
                    isLoading = false;
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.loadMoreComplate();
                }
            }
        };
        //recycleview
        AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adp);
        // Footer with a small spinner shown while a load-more request is pending.
        LinearLayout foot = new LinearLayout(this);
        foot.setGravity(Gravity.CENTER);
        foot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        foot.addView(progressBar);
        recyclerView.addFootView(foot);
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                // Each pull starts unsynced, so the add buttons are blocked until the reply
                // arrives.
                isSysWithDev = false;
                isFreshing = true;
                refreshDatas();
            }

            @Override
            public void onLoadMore() {
                isSysWithDev = false;
                isLoading = true;
                loadmoreDatas();
            }
        });
        recyclerView.setRefresh(true);
    }

    private void refreshDatas() {
        startTiming();
        // Requests the first page with start id 0xffff and type byte 5; loadmoreDatas sends the
        // same request with a start id taken from the last loaded row.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIrisUser(RunStatus.currentLock.getUserIMEI(), 0xffff, (byte) 5));
        sendMessage();
    }

    private void loadmoreDatas() {
        startTiming();
        if(iriss.size() != 0) {
            // Example: if the last loaded iris has id 7, the next page is requested from id 8 with
            // the same type byte 5.
            listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIrisUser(RunStatus.currentLock.getUserIMEI(), iriss.get(iriss.size() - 1).getId() + 1, (byte) 5));
            sendMessage();
        } else {
            // With nothing loaded there is no last id, so load-more ends at once and counts as
            // synced without sending anything.
            recyclerView.loadMoreComplate();
            isLoading = false;
            isSysWithDev = true;
        }
    }

    /**
     * Same request as refreshDatas but with a caller-chosen type byte; onActivityResult uses type
     * 1.
     */
    private void queryAssignmentBytes(byte getType) {
        startTiming();
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIrisUser(RunStatus.currentLock.getUserIMEI(), 0xffff, getType));
        sendMessage();
    }

    //timer
    private void startTiming() {
        // Cancelling first keeps at most one pending timeout; a cancelled Timer cannot be reused,
        // so a new one is created each time.
        pauseTiming();
        TimeoutTimer = new Timer();
        TimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so it only posts to MyHandler instead of touching
                // views.
                mySendEmptyMessage(MSG_FACE_REGIST_TIMEOUT);
            }
        }, 1000 * 5);
    }

    private void pauseTiming() {
        if(TimeoutTimer != null) {
            // Timer.cancel also ends the timer thread; TimeoutTimer stays non-null, and a second
            // cancel has no effect.
            TimeoutTimer.cancel();
        }
    }
    //life cycle
    @Override
    protected void onStart() {
        super.onStart();
    }



    @Override
    protected void onDestroy() {
        // Stops the timer, drops the timeout hook and clears queued handler messages so nothing
        // touches the views after destruction.
        pauseTiming();
        sendMsgTimeoutCallback = null;
        if(myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // Type of the last reply; data is its payload, with data[0] as the status byte where 0
        // means success.
        byte fun_type = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_GET_IRIS_USER == fun_type) {
            if(data[0] == 0) {
                // A success page needs a status byte, two total-count bytes and a record-count
                // byte, so at least four bytes; data[3] is the number of records in this page.
                if(data.length > 3) {
                    if(data[3] > 0) {
                        if(isFreshing) {
                            // On refresh the old rows are dropped before the new page is appended;
                            // on load-more the page is added after the existing rows.
                            iriss.clear();
                        }
                        noDataRl.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // Parsing fills iriss here on the main thread. The adapter is only
                        // notified afterwards, through MSG_UPDATE_LIST on the handler.
                        phaseIris(data);
                        mySendEmptyMessage(MSG_UPDATE_LIST);
                    } else {
                        // An empty page: on refresh the list is emptied, on load-more the existing
                        // rows stay and MSG_UPDATE_LIST only closes the spinner.
                        if(isFreshing) {
                            iriss.clear();
                        }
                        mySendEmptyMessage(MSG_UPDATE_LIST);
                        if(iriss.size() == 0) {
                            infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.iris)));
                            noDataRl.setVisibility(View.VISIBLE);
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    }
                } else {
                    //接收数据错误
                    Message message = new Message();
                    message.what = MSG_UPDATE_FAIL;
                    // Masked to 0..255 so the handler's arg1 > 0 test shows a toast for any
                    // nonzero status; a too-short reply with status 0 gives arg1 0, so only the
                    // error view appears.
                    message.arg1 = data[0] & 0xff;
                    if(myHandler != null) {
                        mySendMessage(message);
                    }
                }
            } else {
                Message message = new Message();
                message.what = MSG_UPDATE_FAIL;
                message.arg1 = data[0] & 0xff;
                if(myHandler != null) {
                    mySendMessage(message);
                }
            }
            // Set after any list reply, success or error, so the add buttons work once the lock
            // has answered.
            isSysWithDev = true;
        } else if (ConstantValue.FUNC_DEL_IRIS_USER == fun_type) {
            MyLog.i(TAG, "FUNC_DEL_IRIS_USER---删除结果：" + data[0]);
            if(data[0] == 0) {
                showToast(mContext, getString(R.string.suc));
                if(deletingPosition >= 0) {
                    // The id is read from iriss at deletingPosition, so the database row must be
                    // deleted before the list entry is removed.
                    DBUtils.deleteLockIrisInfo(this, RunStatus.currentLock.getDeviceAddr(), iriss.get(deletingPosition).getId());
                    iriss.remove(deletingPosition);
                    // Kept from going below zero.
                    if(totolCount > 0) totolCount--;
                    if(iriss.size() <= 0) {
                        infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.iris)));
                        noDataRl.setVisibility(View.VISIBLE);
                    }
                    deletingPosition = -1;
                } else {
                    // Clear-all reply: removes every stored iris row for this lock address and
                    // resets the count.
                    DBUtils.deleteAllLockIrisInfo(this, RunStatus.currentLock.getDeviceAddr());
                    iriss.clear();
                    totolCount = 0;
                    noDataRl.setVisibility(View.VISIBLE);
                }
                // Delete results redraw the list here directly, not through MyHandler.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Message message = new Message();
                message.what = MSG_GET_DELETE_FAIL;
                message.arg1 = data[0] & 0xff;
                if(myHandler != null) {
                    mySendMessage(message);
                }
            }
            isSysWithDev = true;
            pd.dismiss();
        } else {
            // Replies of any other type are logged and the progress dialog is closed.
            MyLog.e(TAG, "handlerBackMsg  ERROR!!!!");
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * 解析虹膜数据集合
     * @param recByte
     */
    private void phaseIris(byte[] recByte) {
        // Layout: byte 0 status, bytes 1-2 total count big-endian, byte 3 record count, then the
        // records from byte 4.
        int index = 1;
        // Example: bytes 0x00 0x0C give a total of 12.
        totolCount = ((recByte[index ++] & 0xff) << 8) + (recByte[index ++] & 0xff);
        int len = recByte[index ++];
        String strDate = "yyyy.MM.dd HH:mm:ss";
        for(int i = 0; i < len; i ++) {
            //id(2) + start date(4) + end date(4) + name length(1)
            if(index + 11 > recByte.length) {
                break;
            }
            //id
            int id = ((recByte[index ++] & 0xff) << 8) + (recByte[index ++] & 0xff);
            //start date
            long startDate = ((recByte[index ++] & 0xffL) << 24) + ((recByte[index ++] & 0xff) << 16) + ((recByte[index ++] & 0xff) << 8) + (recByte[index ++] & 0xff);
            //end date
            long endDate = ((recByte[index ++] & 0xffL) << 24) + ((recByte[index ++] & 0xff) << 16) + ((recByte[index ++] & 0xff) << 8) + (recByte[index ++] & 0xff);
            //name
            int namelen = recByte[index ++] & 0xff;
            // Stops if the stated name length runs past the buffer; records parsed so far stay in
            // iriss.
            if(namelen > recByte.length - index) {
                break;
            }
            // Only namelen bytes are copied, but the cursor then moves past the whole fixed name
            // field.
            byte[] nameBytes = new byte[namelen];
            System.arraycopy(recByte, index, nameBytes, 0, nameBytes.length);
            //name field takes a fixed 25 bytes
            index += 25;
            //时间戳转换
            String string1 = null, string2 = null;
            int effectType = 1;
            // Dates are unsigned big-endian seconds; masking the top byte with 0xffL keeps values
            // of 2^31 and above positive. Bytes 00 00 00 3C give 60 s, which becomes 60000 ms
            // here. A start date of 0 gives effectType 1 with both strings null.
            if(startDate != 0) {
                string1 = Utils.getTimeStringFromTimeStamp(startDate * 1000l, strDate);
                string2 = Utils.getTimeStringFromTimeStamp(endDate * 1000l, strDate);
                effectType = 0;
            } else {
                effectType = 1;
            }
            //name
            String nameStr = new String(nameBytes);
            // new String(nameBytes) decodes the name with the platform default charset.
            IrisBean irisBean = new IrisBean(id, nameStr, string1, string2, effectType);
            // Appended in reply order, so the next load-more start id comes from the last record
            // of this page.
            iriss.add(irisBean);
        }
    }

    @Override
    protected void onStop() {
        // Closes the progress dialog when the screen leaves view so it is not left showing.
        if (pd.isShowing()) {
            pd.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.i(TAG, "onActivityResult---回调");
        if(requestCode == REQEST_CODE) {
            if(resultCode == RESULT_OK) {
                MyLog.i(TAG, "回调成功");
                // After AddIrisActivity reports success, requests the list again with type byte 1
                // and puts the list back into refresh state.
                queryAssignmentBytes((byte) 1);
                recyclerView.setRefresh(true);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 界面回调
     */
    @Override
    public void delete(final int position) {
        // Any earlier dialog is closed so only one is open.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(mContext, getString(R.string.tip), getString(R.string.delete_check),
                 getString(com.tuya.sdk.log.R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                pd.show();
                // The position is kept until the delete reply, which removes that row; the list
                // must not change in between.
                deletingPosition = position;
                // Sends the id of the row at that position, not the position itself.
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeleteIrisUser(RunStatus.currentLock.getUserIMEI(), iriss.get(position).getId()));
                sendMessage();
            }
        });
        dialog.show();
    }

    /**
     * 删除所有虹膜
     */
    private void cleanIrisCheck() {
        // With no rows loaded nothing is sent, and a toast says there is nothing to delete.
        if(iriss != null && iriss.size() > 0) {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.clean_iris_check), getString(com.tuya.sdk.log.R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                @Override
                public void onClick() {
                    pd.show();
                    // Id 0xffff addresses every iris. deletingPosition is set to -1 so the reply
                    // clears the whole list.
                    deletingPosition = -1;
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeleteIrisUser(RunStatus.currentLock.getUserIMEI(), 0xffff));
                    sendMessage();
                }
            });
            dialog.show();
        } else {
            showToast(this, getString(R.string.none_to_delete_record, getString(R.string.iris)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_clear:
                cleanIrisCheck();
                break;

            case R.id.rl_add_iris:
            case R.id.rl_add_device:
                // Adding is blocked until a reply has been handled, since totolCount is only
                // filled by replies.
                if(!isSysWithDev) {
                    showToast(this, getString(R.string.not_syn_with_lock));
                    return;
                }
                // totolCount comes from the total field of the last list reply, lowered on
                // deletion. 20 is the cap checked here.
                if(totolCount >= ConstantValue.MAX_IRIS_NUM) {
                    showToast(this, getString(R.string.reach_the_max));
                    return;
                }
                // The result comes back to onActivityResult under REQEST_CODE.
                Intent intent = new Intent(this, AddIrisActivity.class);
                intent.putExtra("device", lockDevice);
                startActivityForResult(intent, REQEST_CODE);
                break;
        }
    }

    private void mySendMessage(Message message) {
        // Drops the message if myHandler has not been created yet.
        if(myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    private void mySendEmptyMessage(int what) {
        if(myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }


    //handler
    private static class MyHandler extends Handler {
        //引用
        private WeakReference<IrisConfigActivity> wf = null;

        /**
         * Only a weak reference is held, so queued messages do not keep the activity alive;
         * handleMessage returns early once it is gone.
         */
        public MyHandler(IrisConfigActivity activity) {
            wf = new WeakReference<IrisConfigActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if(wf.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_LIST:
                    //updateList
                    //暂停定时
                    wf.get().pauseTiming();
                    // Success path: stops the timeout, redraws, and closes whichever spinner is
                    // open.
                    wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    if(wf.get().isFreshing) {
                        wf.get().isFreshing = false;
                        wf.get().recyclerView.refreshComplate();
                    }
                    if(wf.get().isLoading) {
                        wf.get().isLoading = false;
                        wf.get().recyclerView.loadMoreComplate();
                    }
                    break;

                // Reached from an error reply or a timeout. After showing the error it posts
                // MSG_UPDATE_LIST, which closes the spinners, so a timeout runs timeout, then
                // fail, then update list.
                case MSG_UPDATE_FAIL:
                    //updatelistfail
                    //暂停定时
                    wf.get().pauseTiming();
                    // A failed refresh clears the rows so stale data is not shown as current.
                    if(wf.get().iriss != null && wf.get().isFreshing) {
                        wf.get().iriss.clear();
                        wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    if(wf.get().iriss.size() == 0) {
                        wf.get().infoTV.setText(R.string.error_and_retry);
                        wf.get().noDataRl.setVisibility(View.VISIBLE);
                    }
                    if (wf.get().pd.isShowing()) {
                        wf.get().pd.dismiss();
                    }
                    // Timeouts arrive with arg1 0 and show no toast; only a nonzero lock status is
                    // turned into an error text.
                    if (msg.arg1 > 0) {
                        wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    }
                    //释放
                    sendEmptyMessage(MSG_UPDATE_LIST);
                    break;

                // Posted from the Timer thread five seconds after a list request with no reply.
                case MSG_FACE_REGIST_TIMEOUT:
                    //timeout
                    sendEmptyMessage(MSG_UPDATE_FAIL);
                    break;

                // Delete failure only closes the dialog and shows the error; the list and
                // deletingPosition are left as they were.
                case MSG_GET_DELETE_FAIL:
                    //删除失败
                    if (wf.get().pd.isShowing()) {
                        wf.get().pd.dismiss();
                    }
                    if (msg.arg1 > 0) {
                        wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void blClosed() {
        super.blClosed();
        // Bluetooth being switched off closes this screen; finish is posted through runOnUiThread
        // so it runs on the main thread.
        finishActivityOnUiThread();
    }

    @Override
    public void onDisconnect(BluetoothGatt arg0) {
        super.onDisconnect(arg0);
        // A lost connection closes the screen the same way.
        finishActivityOnUiThread();
    }

    private void finishActivityOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
