/*
 * Shows the IC cards stored on the current Bluetooth lock and lets the user page through them,
 * delete one or all, and open AddIcActivity to add more. Each list request is sent through the
 * BlueProfile singleton and arms a 5-second timer. The lock's reply arrives in handlerBackMsg,
 * which parses card records into the shared ics list that the adapter displays. Results, failures
 * and timeouts are funnelled through MyHandler messages, which stop the timer and end the
 * pull-to-refresh or load-more animation. The isSysWithDev flag becomes true only once a reply has
 * arrived, and adding a card is refused until then.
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
import rollup.wifiblelockapp.adpter.IcConfigAdp;
import rollup.wifiblelockapp.bean.IcBean;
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
 * IC卡配置界面
 */
public class IcConfigActivity extends BlueBaseActivity implements IcConfigAdp.OnDelete, View.OnClickListener {

    private final String TAG = IcConfigActivity.class.getSimpleName();

    private TextView infoTV = null;
    private RelativeLayout noDataRl = null;

    private Button backBtn = null;
    private Button clearBtn = null;
    private AnimRFRecyclerView recyclerView = null;
    private TextView irisAddTv = null;
    private RelativeLayout addIcRl = null;		//添加IC命令
    private RelativeLayout addDeviceRl = null;		//添加到设备

    private IcConfigAdp adp = null;
    private ArrayList<IcBean> ics = null;

    private final int REQEST_CODE = 1000;         //打开添加IC的请求码
    private final int REQEST_RESULT = 1001;

    private static final int MSG_UPDATE_LIST = 1;
    private static final int MSG_UPDATE_FAIL = 2;
    private static final int MSG_GET_DELETE_FAIL = 3;
    private IcConfigActivity.MyHandler myHandler = null;

    /**
     * A value of -1 means the pending delete covers every card, so handlerBackMsg clears the whole
     * list instead of removing one row.
     */
    private int deletingPosition = -1;      //正在删除的位置
    /**
     * Set true only when a card-query or delete reply arrives, and reset whenever a new list
     * request starts; onClick will not open the add screen while it is false.
     */
    private boolean isSysWithDev = false;
    /**
     * isFreshing and isLoading mark which list gesture is waiting for a reply; MSG_UPDATE_LIST or
     * the send-timeout callback clears them and stops the matching animation.
     */
    private boolean isFreshing = false;
    private boolean isLoading = false;
    /**
     * Total card count reported by the lock in bytes 1 and 2 of a query reply, not the size of
     * ics; onClick compares it with MAX_IC_NUMS.
     */
    private int totolCount = 0;


    /**
     * Posted from the timer thread when no reply arrives within 5000 ms; the handler turns it into
     * MSG_UPDATE_FAIL.
     */
    private static final int MSG_FACE_REGIST_TIMEOUT = 4;
    private Timer TimeoutTimer = null;      //查询超时计时器
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ic_config);
        infoTV = (TextView) findViewById(R.id.tv_info);
        noDataRl = (RelativeLayout) findViewById(R.id.rl_no_data);
        backBtn = (Button) findViewById(R.id.btn_back);
        clearBtn = (Button) findViewById(R.id.btn_clear);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
        irisAddTv = (TextView) findViewById(R.id.tv_iris_add);
        addIcRl = (RelativeLayout) findViewById(R.id.rl_add_ic);
        addDeviceRl = (RelativeLayout) findViewById(R.id.rl_add_device);
		backBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        addIcRl.setOnClickListener(this);
        addDeviceRl.setOnClickListener(this);
        irisAddTv.setText(getString(R.string.ipc_add) +  getString(R.string.card));
        ics = new ArrayList<>();
        adp = new IcConfigAdp(this, ics, this);
        recyclerView.setAdapter(adp);
        myHandler = new IcConfigActivity.MyHandler(this);
        // The callback field is inherited; when it fires, it marks the screen as unsynced and ends
        // whichever refresh or load-more animation is running, so the list does not spin forever.
        sendMsgTimeoutCallback = new SendMsgTimeoutCallback() {
            @Override
            public void sendMsgTimeout() {
                isSysWithDev = false;
                MyLog.w(TAG,"增加IC卡结果  sendMsgTimeout=" + isSysWithDev);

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
        // The adapter is set again after the layout manager is installed, so the list is bound to
        // the manager that lays it out.
        AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adp);

        // The footer is a centred small spinner, which the recycler view shows at the bottom while
        // more cards load.
        LinearLayout footLinearLayout = new LinearLayout(this);
        footLinearLayout.setGravity(Gravity.CENTER);
        footLinearLayout.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        footLinearLayout.addView(progressBar);
        recyclerView.addFootView(footLinearLayout);
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                isSysWithDev = false;
                MyLog.w(TAG,"增加IC卡结果 "  + "设置刷新更多数据的监听 isSysWithDev =" + isSysWithDev);

                isFreshing = true;
                refreshDatas();
            }
            @Override
            public void onLoadMore() {
                isSysWithDev = false;
                MyLog.w(TAG,"增加IC卡结果  " + "设置加载更多数据的监听 isSysWithDev =" + isSysWithDev);
                isLoading = true;
                loadmoreDatas();
            }
        });
        // Puts the list into its refreshing state as soon as the screen opens.
        recyclerView.setRefresh(true);

    }

    /**
     * Asks for the first page of cards, using 0xffff as the start id. Because onRefresh set
     * isFreshing first, the reply replaces the list rather than extending it.
     */
    private void refreshDatas() {
        startTiming();
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIcs(RunStatus.currentLock.getUserIMEI(), 0xffff, (byte)5));
        sendMessage();
    }

    /**
     * Pages by card id: if the last shown card has id 12, the request starts at 13. With an empty
     * list there is no id to continue from, so the animation ends at once and the screen counts as
     * synced.
     */
    private void loadmoreDatas() {
        startTiming();
        if (ics.size() != 0) {
            listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIcs(RunStatus.currentLock.getUserIMEI(), ics.get(ics.size() - 1).getId() + 1, (byte)5));
            sendMessage();
        } else {
            recyclerView.loadMoreComplate();
            isLoading = false;
            isSysWithDev =true;
        }
    }

    /**
     * 功能描述 查询相关内容的收发
     * byte type 查询类型
     */
    private void queryAssignmentBytes(byte type) {
        startTiming();
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIcs(RunStatus.currentLock.getUserIMEI(), 0xffff, type));
        sendMessage();
    }


    /**
     * 开始计时
     */
    private void startTiming() {
        pauseTiming();
        TimeoutTimer = new Timer();
        TimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_FACE_REGIST_TIMEOUT);
            }
        }, 5000);
    }

    /**
     * 暂停计时
     */
    private void pauseTiming() {
        if (TimeoutTimer != null) {
            TimeoutTimer.cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The timer, the timeout callback and queued messages are all dropped before teardown, so none
     * of them can touch views after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        pauseTiming();
        sendMsgTimeoutCallback = null;
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        if (dialog != null &&  dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The reply bytes are in the inherited data array, and data[0] is the status, where 0 means
     * success. Query and delete replies share this entry point, and the reply type picks the
     * branch. A delete reply also uses deletingPosition to tell whether one card or all cards were
     * removed.
     */
    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte type = BlueProfileBackData.getInstance().getDataType();

        if (ConstantValue.FUNC_GET_CARD == type) {//查询卡片
            MyLog.w(TAG,"增加IC卡结果=" + data[0] );
            isSysWithDev = true;
            MyLog.w(TAG,"增加IC卡结果 handlerBackMsg isSysWithDev =" + isSysWithDev);

            if (data[0] == 0) {
                //这是因为安卓中的byte类型是有符 号类型，取值范围在[-128,127]，而C语言是无符号类 型，byte取值范围在[0,255]范围，所以在java中计算的时候需要当做无符号类型处理，将byte转为int类型，
                // 负数的取值就在[128,255],正数在[0,127],这样就可以按照c语言中转为unsigned char
                // 的处理方法 了，将byte转为unsigned char 再本身基础上+256,正数不变，负数+256就是其补码的值；
                if (data.length > 3) {
                    MyLog.i(TAG, "信息类型：" + data[1]);
                    byte count = data[3];
                    MyLog.i(TAG, "解析密码列表数：" + count);
                    // A refresh clears the list before parsing so the reply replaces it, while a
                    // load-more appends the new page after the cards already shown.
                    if (count > 0) {
                        //有数据
                        if (isFreshing) {
                            ics.clear();
                        }
                        noDataRl.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // Parsing runs here on the UI thread, where the adapter reads the list. The
                        // adapter is told about the change through MSG_UPDATE_LIST, which the
                        // handler created in onCreate delivers on the main thread.
                        phaseIcs(data);
                        mySendEmptyMessage(MSG_UPDATE_LIST);
                    } else {
                        // An empty page during a refresh clears the stale list. During load-more
                        // it leaves the cards already shown, and only the animation is ended.
                        if (ics != null && isFreshing) {
                            ics.clear();
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                        //无数据
                        if (ics.size() == 0) {
                            infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.card)));
                            noDataRl.setVisibility(View.VISIBLE);
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                        // Posted even with no data, so that the timer is stopped and the refresh
                        // or load-more animation ends.
                        mySendEmptyMessage(MSG_UPDATE_LIST);
                    }
                } else {
                    //数据不完整
                    Message msg = new Message();
                    msg.what = MSG_UPDATE_FAIL;
                    msg.arg1 = (data[0] & 0xff);
                    if (myHandler != null) {
                        mySendMessage(msg);
                    }
                }
            } else {
                //失败
                Message msg = new Message();
                msg.what = MSG_UPDATE_FAIL;
                msg.arg1 = (data[0] & 0xff);
                if (myHandler != null) {
                    mySendMessage(msg);
                }
            }
        } else if (ConstantValue.FUNC_DEL_CARD == type) {//删除卡片
            //删除数据回调
            MyLog.i(TAG, "FUNC_DEL_CARD---删除结果：" + data[0]);
            if (data[0] == 0) {
                //成功
                showToast(this, getString(R.string.suc));
                // A single delete removes the local database record by that card's id before
                // removing the row, so both use the same entry. totolCount is decremented but
                // never below zero.
                if (deletingPosition >= 0) {
                    DBUtils.deleteLockIcInfo(this, RunStatus.currentLock.getDeviceAddr(), ics.get(deletingPosition).getId());
                    ics.remove(deletingPosition);
                    if (totolCount > 0) totolCount--;
                    if (ics.size() <= 0) {
                        infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.card)));
                        noDataRl.setVisibility(View.VISIBLE);
                    }
                    deletingPosition = -1;
                } else {
                    //删除全部
                    DBUtils.deleteAllLockIcInfo(this, RunStatus.currentLock.getDeviceAddr());
                    ics.clear();
                    totolCount = 0;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                //失败
                Message msg = new Message();
                msg.what = MSG_GET_DELETE_FAIL;
                msg.arg1 = (data[0] & 0xff);
                if (myHandler != null) {
                    mySendMessage(msg);
                }
            }
            // The progress dialog opened by the confirm button is dismissed on both success and
            // failure.
            pd.dismiss();
            MyLog.w(TAG,"FUNC_DEL_CARD---删除结果" + " handlerBackMsg isSysWithDev =" + isSysWithDev);
            isSysWithDev = true;

        } else {
            MyLog.e(TAG, "handlerBackMsg  ERROR!!!!");
        }
    }




    /**
     * The reply is laid out as: byte 3 holds the record count, and bytes 1-2 hold the big-endian
     * total, so 0x01,0x2C gives 300. From index 4, each record is a 2-byte id, a 4-byte begin time
     * and a 4-byte end time (both seconds), a 1-byte name length, and a 25-byte name slot. That
     * makes each record 36 bytes, so the second record starts at index 40.
     */
    private void phaseIcs(byte[] rem) {
        totolCount = (rem[1] & 0xff) * 256 + (rem[2] & 0xff);
        byte count = (rem[3]);//卡片数
        int index = 4;
        for (int i = 0; i < count; i++) {
            // Stops parsing if the 11 fixed bytes of the next record are not all present, so a
            // truncated reply keeps the cards parsed so far.
            if (index + 11 > rem.length) {
                break;
            }
            int cardId = (rem[index++] & 0xff) * 256 + ((rem[index++] & 0xff) & 0xff);
            long dateBegin = ((rem[index++] & 0xff)) * 0x1000000L + ((rem[index++] & 0xff)) * 0x10000 + ((rem[index++] & 0xff)) * 0x100 + (rem[index++] & 0xff);
            long dateEnd = ((rem[index++] & 0xff)) * 0x1000000L + ((rem[index++] & 0xff)) * 0x10000 + ((rem[index++] & 0xff)) * 0x100 + (rem[index++] & 0xff);
            int nameLength = (rem[index++] & 0xff);
            // The declared name length must fit in the remaining bytes. The index then skips the
            // full 25-byte slot whatever the length, and a short final slot is caught by the check
            // at the top of the next pass.
            if (nameLength > rem.length - index) {
                break;
            }
            byte[] name = new byte[nameLength];
            System.arraycopy(rem, index, name, 0, nameLength);
            index += 25;
            String dateBeginStr = null;
            String dateEndStr = null;
            int isForverInt = 0;
            // A begin time of 0 marks a card with no validity window: it is flagged permanent and
            // both date strings stay null. Otherwise the seconds are scaled by 1000 to
            // milliseconds for formatting.
            if (dateBegin != 0) {
                dateBeginStr = Utils.getTimeStringFromTimeStamp(dateBegin * 1000l, "yyyy.MM.dd HH:mm:ss");
                dateEndStr = Utils.getTimeStringFromTimeStamp(dateEnd * 1000l, "yyyy.MM.dd HH:mm:ss");
            } else {
                isForverInt = 1;
            }

            // The name bytes are decoded with the platform default charset.
            String nameStr = new String(name);
            IcBean icBean = new IcBean(cardId, null, nameStr, dateBeginStr, dateEndStr, isForverInt);
            ics.add(icBean);
        }
    }

    /**
     * Hides the progress dialog when the screen leaves view so it is not left showing.
     */
    @Override
    protected void onStop() {
        if (pd.isShowing()) {
            pd.dismiss();
        }
        super.onStop();
    }

    /**
     * Runs only when AddIcActivity returns RESULT_OK; the list is then re-queried and put back
     * into refreshing state to show the new card.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.i(TAG, "onActivityResult---回调");
        if (requestCode == REQEST_CODE && resultCode == RESULT_OK) {//如果是添加IC卡界面传递过来的数据，则刷新列表
            //完整的收发
            MyLog.i(TAG, "回调成功");
            queryAssignmentBytes((byte)1);
            recyclerView.setRefresh(true);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Called by the adapter for a row. The position is stored before the request is sent, so the
     * delete reply knows which row and database record to remove. Any earlier dialog is dismissed
     * so only one confirm dialog is open.
     */
    @Override
    public void delete(final int position) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(
                this, getString(R.string.tip), getString(R.string.delete_check), getString(R.string.cancel),
                getString(R.string.ok), null,
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        pd.show();
                        deletingPosition = position;
                        listBytes = BlueProfile.getInstance().requestData(
                                BlueProfile.getInstance().contentDeleteIc(RunStatus.currentLock.getUserIMEI(), ics.get(position).getId()));
                        sendMessage();
                    }
                });
        dialog.show();

    }
    /**
     * 功能描述 清空数据（发送给锁体，然后等待结果，如果成功，清空，并通知UI）
     */
    private void cleanCardCheck() {
        if (ics != null && ics.size() > 0) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = DialogUtils.get2ButtonDialog(
                    this, getString(R.string.tip), getString(R.string.clean_card_check), getString(R.string.cancel),
                    getString(R.string.ok), null,
                    new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            pd.show();
                            deletingPosition = -1;
                            listBytes = BlueProfile.getInstance().requestData(
                                    BlueProfile.getInstance().contentDeleteIc(RunStatus.currentLock.getUserIMEI(), 0xffff));
                            sendMessage();
                        }
                    });
            dialog.show();
        } else {
            showToast(this, getString(R.string.none_to_delete_record, getString(R.string.card)));
        }
    }

    /**
     * Both add entries open the same screen, but only once a reply has synced the list and the
     * lock's reported total is below MAX_IC_NUMS.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_clear:
                cleanCardCheck();
                break;
            case R.id.rl_add_ic:
            case R.id.rl_add_device:
                MyLog.w(TAG,"增加IC卡结果 isSysWithDev= " +isSysWithDev);
                if (!isSysWithDev) {
                    showToast(this, getString(R.string.not_syn_with_lock));
                    return;
                }
                if (totolCount >= ConstantValue.MAX_IC_NUMS) {
                    showToast(this, getString(R.string.reach_the_max));
                    return;
                }
                startActivityForResult(new Intent(this, AddIcActivity.class), REQEST_CODE);
                break;
        }
    }
    /**
     * Built in onCreate on the main thread, so messages run there and may touch views. The
     * activity is held through a WeakReference so queued or delayed messages do not keep a
     * finished activity alive; each message is dropped once it has been collected.
     */
    private static class MyHandler extends Handler {
        private WeakReference<IcConfigActivity> wf = null;
        public MyHandler(IcConfigActivity mContext) {
            wf = new WeakReference<>(mContext);
        }
        @Override
        public void handleMessage(Message msg) {
            if (wf.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_LIST:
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
                // The failure path ends by posting MSG_UPDATE_LIST, so the animations stop the
                // same way as on success.
                case MSG_UPDATE_FAIL:
                    wf.get().pauseTiming();
                    if (wf.get().ics.size() == 0) {
                        wf.get().infoTV.setText(R.string.error_and_retry);
                        wf.get().noDataRl.setVisibility(View.VISIBLE);
                    }
                    if (wf.get().pd.isShowing()) {
                        wf.get().pd.dismiss();
                    }
                    if (msg.arg1 > 0) {
                        wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    }
                    sendEmptyMessage(MSG_UPDATE_LIST);
                    break;
                case MSG_GET_DELETE_FAIL:
                    if (wf.get().pd.isShowing()) {
                        wf.get().pd.dismiss();
                    }
                    if (msg.arg1 > 0) {
                        wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    }
                    break;
                // A timeout becomes MSG_UPDATE_FAIL with arg1 0, so it shows the retry text for an
                // empty list but no error toast.
                case MSG_FACE_REGIST_TIMEOUT:
                    sendEmptyMessage(MSG_UPDATE_FAIL);
                    break;
            }
        }


    }

    /**
     * Both senders skip posting when no handler exists. The timer thread reaches the handler only
     * through mySendEmptyMessage.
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
     * finish is posted to the UI thread so it runs there whichever thread delivers the Bluetooth
     * callbacks below.
     */
    private void finishActivityOnUiThread() {
        IcConfigActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IcConfigActivity.this.finish();
            }
        });
    }

    /**
     * Closing Bluetooth or losing the lock connection leaves this screen, since no further replies
     * can arrive.
     */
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
}
