/*
 * Shows a Bluetooth lock's records in a paged pull-to-refresh list with three tabs (lock, warning
 * and operation records) and can clear every record of the shown type. A refresh or load-more from
 * the list builds a get-records request into the inherited listBytes and sends it. handlerBackMsg
 * takes the lock's reply, praseData appends decoded RecordBean items to recordBeans, and MyHandle
 * then updates the adapter and ends the spinner. The flags isFreshing and isLoading tie each
 * request to its spinner and are cleared by the handler, the send-timeout callback or the back
 * button. Delete-all is guarded by a 30-second Timer that posts a timeout message if no reply
 * arrives.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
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
import rollup.wifiblelockapp.adpter.RecordAdp;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.RecordBean;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class RecordActivity extends BlueBaseActivity implements View.OnClickListener {

    private static final String TAG = RecordActivity.class.getSimpleName();

    /**
     * Message codes handled by MyHandle; each is posted through mySendEmptyMessage from the reply
     * handler, the load-more path or the timeout Timer.
     */
    private static final int MSG_GET_DATA_SUC = 0x0001;
    private static final int MSG_GET_DATA_FAIL = 0x0002;
    private static final int MSG_DELET_ALL_SUC = 0x0003;
    private static final int MSG_DELET_ALL_FAIL = 0x0004;
    /**
     * Posted only by the delete-all Timer, so despite its name it reports a delete-all timeout.
     */
    private static final int MSG_GET_VERSION_TIMEOUT = 0x0005;

    /**
     * Page size for each request; for example, with the last shown record at id 40, a load-more
     * asks for 5 records starting from id 41.
     */
    private static final int GET_ITEM_NUMBERS = 5;//获取记录时一次获取的条数

    private Button backBtn = null;
    private Button deleteBtn = null;
    private TextView infoTextView = null;
    private TextView titleTv = null;

    private RelativeLayout recordRl = null;
    private RelativeLayout lockRecordRl = null;
    private RelativeLayout warningRecordRl = null;
    private RelativeLayout optRecordRl = null;
    private TextView lockRecordTv = null;
    private TextView warningRecordTv = null;
    private TextView optRecordTv = null;
    private ImageView noDataImage = null;
    private View lockRecordView = null;
    private View warningRecordView = null;
    private View optRecordView = null;

    private AnimRFRecyclerView animRecyclerView = null;
    private RecordAdp adp = null;
    /**
     * Backing list shared with RecordAdp, so changes only reach the screen once
     * notifyDataSetChanged runs in MyHandle.
     */
    private ArrayList<RecordBean> recordBeans = null;
    /**
     * Tab currently shown; it is sent in each request and also used by praseData to drop records
     * of another type.
     */
    private int recordType;

    private MyHandle myHandle = null;

    /**
     * Set when the list starts a refresh and cleared when it ends; while set, tab switches are
     * refused so recordType cannot change under a running refresh.
     */
    private boolean isFreshing = false;//是否是在刷新状态
    /**
     * Set when the list asks for more items; cleared on reply, on failure, on timeout or by the
     * back button.
     */
    private boolean isLoading = false;


    private LockDevice lockDevice = null;


    /**
     * Last delete-all confirm dialog, kept so it can be dismissed before a new one is shown and in
     * onDestroy.
     */
    private Dialog dialog = null;


    /**
     * The lock is passed as a Parcelable extra under "device", which onCreate reads back with the
     * same key.
     */
    public static void startThisActivity(Activity activity, LockDevice lockDevice) {
        Intent intent = new Intent(activity, RecordActivity.class);
        intent.putExtra("device", lockDevice);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        // Read before the adapter is built, since RecordAdp receives this device.
        lockDevice = getIntent().getParcelableExtra("device");
        initView();
        // Created on the UI thread, so every message this handler gets is handled there, including
        // those posted by the Timer thread.
        myHandle = new MyHandle(RecordActivity.this);

        recordBeans = new ArrayList<>();
        adp = new RecordAdp(this, recordBeans, lockDevice);
        AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(this);
        animRecyclerView.setLayoutManager(manager);
        animRecyclerView.setAdapter(adp);


        // Footer row with a small spinner, shown by the list while more items load.
        LinearLayout foot = new LinearLayout(this);
        foot.setGravity(Gravity.CENTER);
        foot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        foot.addView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
        animRecyclerView.addFootView(foot);

        // The list's refresh and load-more gestures are the only places that send get-records
        // requests; the flags are set first so the reply handling knows which spinner to end.
        animRecyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                isFreshing = true;
                refreshDatas();
            }

            @Override
            public void onLoadMore() {
                isLoading = true;
                loadmoreDatas();
            }
        });


        // Called through the inherited field when a request gets no answer in time; it refreshes
        // the adapter and ends whichever spinner is active so the list does not stay stuck.
        sendMsgTimeoutCallback = new SendMsgTimeoutCallback() {
            @Override
            public void sendMsgTimeout() {
                if (isFreshing) {
                    //走到这里就是超时了
                    animRecyclerView.getAdapter().notifyDataSetChanged();
                    animRecyclerView.refreshComplate();
                    isFreshing = false;
                }

                if (isLoading) {
                    isLoading = false;
                    animRecyclerView.getAdapter().notifyDataSetChanged();
                    animRecyclerView.loadMoreComplate();
                }
            }
        };
        // Selects the operation tab as the first view; no request is sent here directly, because
        // requests only come from the refresh listener.
        optRecord();
    }

    @Override
    protected void onDestroy() {
        // Cleared, together with pending handler messages and the Timer, so no callback touches
        // views after the activity is gone.
        sendMsgTimeoutCallback = null;
        if (myHandle != null) {
            myHandle.removeCallbacksAndMessages(null);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        setTimeoutTimerStop();

        super.onDestroy();
    }

    /**
     * 刷新，重新获取记录
     */
    private void refreshDatas() {
        // A refresh passes 65535 as the start value, while loadmoreDatas passes the last shown id
        // plus one; listBytes must be filled before sendMessage is called.
        listBytes = BlueProfile.getInstance().requestData
                (BlueProfile.getInstance().contentGetRecords(RunStatus.currentLock.getUserIMEI(),
                        recordType, GET_ITEM_NUMBERS, 65535));
        sendMessage();
        MyLog.e(TAG, "获取记录 recordType = " + recordType);
    }


    /**
     * 加载更多
     */
    private void loadmoreDatas() {
        // With an empty list there is no last id to page from, so success is posted at once, which
        // only ends the load-more spinner without a request.
        if (recordBeans.size() != 0) {
            listBytes = BlueProfile.getInstance().requestData
                    (BlueProfile.getInstance().contentGetRecords(RunStatus.currentLock.getUserIMEI(),
                            recordType, GET_ITEM_NUMBERS, recordBeans.get(recordBeans.size() - 1).getId() + 1));
            sendMessage();
        } else {
            mySendEmptyMessage(MSG_GET_DATA_SUC);
        }
    }

    private void initView() {
        titleTv = (TextView) findViewById(R.id.tv_title);
        backBtn = (Button) findViewById(R.id.btn_back);
        deleteBtn = (Button) findViewById(R.id.btn_clear);
        infoTextView = (TextView) findViewById(R.id.tv_info);
        animRecyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
        recordRl = (RelativeLayout) findViewById(R.id.rl_record);
        noDataImage = (ImageView) findViewById(R.id.image_no_data);
        lockRecordRl = (RelativeLayout) findViewById(R.id.rl_lock_record);
        warningRecordRl = (RelativeLayout) findViewById(R.id.rl_warning_record);
        optRecordRl = (RelativeLayout) findViewById(R.id.rl_opt_record);
        lockRecordView = findViewById(R.id.view_lock_record);
        warningRecordView = findViewById(R.id.view_warning_record);
        optRecordView = findViewById(R.id.view_opt_record);
        lockRecordTv = findViewById(R.id.tv_lock_record);
        warningRecordTv = findViewById(R.id.tv_warning_record);
        optRecordTv = findViewById(R.id.tv_opt_record);

        // The layout manager is set here and again in onCreate with a new instance; the one in
        // onCreate is what stays in use.
        AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(this);
        animRecyclerView.setLayoutManager(manager);

        backBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        lockRecordRl.setOnClickListener(this);
        warningRecordRl.setOnClickListener(this);
        optRecordRl.setOnClickListener(this);

    }

    /**
     * Sizes the image from the display: with a 1080 x 1920 screen, screenHeight is 960, the
     * smaller side is 960, so the image becomes 480 wide and 320 high. The view's layout params
     * must be RelativeLayout.LayoutParams or the cast throws.
     */
    private void setImageWH(ImageView imageView) {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y / 2;

        int height = 0;
        int width = 0;
        if (screenWidth < screenHeight) {
            width = screenWidth;
        } else {
            width = screenHeight;
        }
        height = width / 8;

        int imageWidth = 0;
        if (screenWidth < screenHeight) {
            imageWidth = screenWidth;
        } else {
            imageWidth = screenHeight;
        }

        imageWidth = imageWidth / 2;
        int imageHeight = screenHeight / 3;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageHeight;
        imageView.setLayoutParams(layoutParams);

    }

    /*
     * 解析记录数据：第1字节为记录条数，第2字节为记录类型，从第3字节开始为各条记录。
     * 每条记录：类型(1) + id(2) + 时间戳秒(4) + 名称长度(1) + 名称(25)
     */
    private void praseData(byte[] bytes) {
        MyLog.e(TAG, "开始解析记录");

        try {
            int index = 0;
            // Byte 0 is the status byte checked in handlerBackMsg, byte 1 the count of records,
            // byte 2 the record type; records start at offset 3.
            int recordNumber = bytes[index + 1] & 0xFF;//获取当前返回的记录的数量
            MyLog.e(TAG, "记录条数:" + recordNumber);
            int recordType = bytes[index + 2] & 0xFF;

            index = 3;
            // Each record takes 33 bytes (1 + 2 + 4 + 1 + 25), so record i starts at 3 + 33 * i;
            // for example, the second record starts at offset 36.
            for (int i = 0; i < recordNumber; i++) {
                RecordBean recordBean = new RecordBean();
                recordBean.setRecordType(recordType);
                int startIndex = index;


                int type = bytes[startIndex++] & 0xFF;
                recordBean.setType(type);

                // The id is big-endian: bytes 0x01 and 0x2C give 256 + 44 = 300.
                int id = ((bytes[startIndex++] & 0xFF) << 8) + (bytes[startIndex++] & 0xFF);
                recordBean.setId(id);

                // Four big-endian bytes giving seconds, turned into milliseconds on the next line
                // for the date formatter.
                long time = ((bytes[startIndex++] & 0xFF) << 24) + ((bytes[startIndex++] & 0xFF) << 16) +
                        ((bytes[startIndex++] & 0xFF) << 8) + (bytes[startIndex++] & 0xFF);
                time *= 1000;

                recordBean.setTime(Utils.getTimeStringFromTimeStamp(Long.valueOf(time), "yyyy.MM.dd HH:mm:ss"));

                // The name length is read first, and the name bytes are copied from the start of
                // the 25-byte name field; a zero length leaves the name unset.
                int lengthName = bytes[startIndex++] & 0xFF;
                if (lengthName > 0) {
                    byte[] nameBytes = new byte[lengthName];
                    System.arraycopy(bytes, startIndex, nameBytes, 0, lengthName);
                    String name = new String(nameBytes);
                    recordBean.setName(name);
                }

                // The pointer advances past the whole 25-byte name field, whatever the actual name
                // length, so the next record stays aligned.
                startIndex += 25;

                // A reply for a tab other than the one now shown is dropped rather than mixed into
                // the list.
                if (recordBean.getRecordType() == this.recordType) {
                    recordBeans.add(recordBean);
                }

                index = startIndex;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // The reply's function id picks which request this answer belongs to; data is the
        // inherited reply payload, whose first byte is the status, with 0 meaning success.
        byte funId = BlueProfileBackData.getInstance().getDataType();

        if (ConstantValue.FUNC_GET_RECORD == funId) {
            if (data[0] == 0) {
                // Parsing runs here on the UI thread, where the adapter reads the list. The list
                // change appears when MSG_GET_DATA_SUC reaches the handler, which was created on
                // the UI thread in onCreate. A refresh replaces the list, while a load-more
                // appends to it.
                if (isFreshing) {
                    recordBeans.clear();
                }
                praseData(data);
                mySendEmptyMessage(MSG_GET_DATA_SUC);

            } else {
                mySendEmptyMessage(MSG_GET_DATA_FAIL);
            }

        } else if (ConstantValue.FUNC_CLEAN_RECORD == funId) {
            // The delete-all reply has arrived, so the Timer is stopped before it can post a false
            // timeout.
            setTimeoutTimerStop();
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_DELET_ALL_SUC);
            } else {
                Log.e(TAG, "清除门锁记录失败：" + data[0]);
                mySendEmptyMessage(MSG_DELET_ALL_FAIL);
            }
        }
    }

    /**
     * 根据当前显示的记录拼接一个类型。是开锁还是报警还是操作
     */
    private String combinationStr() {
        String str = null;
        switch (recordType) {
            case ConstantValue.RECORD_TYPE_LOCK:
                str = getString(R.string.str_lock_record);
                break;
            case ConstantValue.RECORD_TYPE_OPT:
                str = getString(R.string.str_opt_record);
                break;

            case ConstantValue.RECORD_TYPE_WARN:
                str = getString(R.string.str_warnning_record);
                break;
        }

        return str;
    }

    /**
     * 展示删除全部记录的对话框
     */
    private void showDeleteAllDialog() {
        String str = combinationStr();

        // With nothing to delete no request is sent; only a toast naming the record type is shown.
        if (recordBeans == null || recordBeans.size() <= 0) {
            str = getString(R.string.none_to_delete_record,str);

            showToast(this, str);
        } else {
            if (str != null) {
                str = getString(R.string.clean_record_1, str);
            } else {
                str = getString(R.string.clean_record);
            }

            // Any earlier dialog is dismissed first so only one confirm dialog is ever kept in the
            // field.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), str, getString(R.string.cancel),
                    getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            // On confirm: show the progress dialog, start the 30-second guard,
                            // then build and send the delete request for the current type; the
                            // reply or the Timer ends the progress dialog.
                            pd.show();
                            setTimeoutTimer(30000);
                            listBytes = BlueProfile.getInstance().requestData
                                    (BlueProfile.getInstance().contentDeleteAllRecords(RunStatus.currentLock.getUserIMEI(),
                                            recordType));

                            sendMessage();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Guard for delete-all only; its task runs on the Timer's own thread, so it only posts a
     * message and leaves UI work to MyHandle.
     */
    private Timer timeoutTimer = null;

    private void setTimeoutTimer(long timeoutMs) {
        // Any earlier Timer is cancelled first so two guards never run at once.
        setTimeoutTimerStop();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_GET_VERSION_TIMEOUT);
                timeoutTimer = null;
            }
        }, timeoutMs);
    }

    /**
     * Safe to call when no Timer is set; it is called from onDestroy, from a new guard and on a
     * delete-all reply.
     */
    private void setTimeoutTimerStop() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Spinners are ended before finish so the list does not keep animating during the
                // close.
                if (isLoading) {
                    isLoading = false;
                    animRecyclerView.loadMoreComplate();
                }

                if (isFreshing) {
                    isFreshing = false;
                    animRecyclerView.refreshComplate();
                }
                finish();
                break;
            case R.id.btn_clear:
                showDeleteAllDialog();
                break;

            case R.id.rl_lock_record:
                // Switching tabs is refused while a refresh runs, because the answer would be
                // filtered against the new recordType and lost.
                if (!isFreshing) {
                    lockRecord();
                } else {
                    showToast(this, getString(R.string.not_syn_with_lock));
                }
                break;

            case R.id.rl_warning_record:
                if (!isFreshing) {
                    warningRecord();
                } else {
                    showToast(this, getString(R.string.not_syn_with_lock));
                }
                break;

            case R.id.rl_opt_record:
                if (!isFreshing) {
                    optRecord();
                } else {
                    showToast(this, getString(R.string.not_syn_with_lock));
                }
                break;
        }
    }

    /**
     * Each tab method sets recordType, starts a list refresh and marks only its own tab as
     * selected by icon and text color; the request itself is sent by refreshDatas through the
     * refresh listener.
     */
    private void optRecord() {
        if (isFreshing) {
            recordBeans.clear();
        }
        recordType = ConstantValue.RECORD_TYPE_OPT;
        animRecyclerView.setRefresh(true);
        lockRecordView.setBackgroundResource(R.mipmap.ic_open_lock_record);
        lockRecordTv.setTextColor(getResources().getColor(R.color.text_color_title));
        warningRecordView.setBackgroundResource(R.mipmap.ic_warnning);
        warningRecordTv.setTextColor(getResources().getColor(R.color.text_color_title));
        optRecordView.setBackgroundResource(R.mipmap.ic_opt_record_dis);
        optRecordTv.setTextColor(getResources().getColor(R.color.btn_normal_start_color));
    }

    private void lockRecord() {
        if (isFreshing) {
            recordBeans.clear();
        }

        recordType = ConstantValue.RECORD_TYPE_LOCK;
        animRecyclerView.setRefresh(true);
        lockRecordView.setBackgroundResource(R.mipmap.ic_open_lock_record_dis);
        lockRecordTv.setTextColor(getResources().getColor(R.color.btn_normal_start_color));
        warningRecordView.setBackgroundResource(R.mipmap.ic_warnning);
        warningRecordTv.setTextColor(getResources().getColor(R.color.text_color_title));
        optRecordView.setBackgroundResource(R.mipmap.ic_opt_record);
        optRecordTv.setTextColor(getResources().getColor(R.color.text_color_title));
    }

    private void warningRecord() {
        if (isFreshing) {
            recordBeans.clear();
        }

        recordType = ConstantValue.RECORD_TYPE_WARN;
        animRecyclerView.setRefresh(true);
        lockRecordView.setBackgroundResource(R.mipmap.ic_open_lock_record);
        lockRecordTv.setTextColor(getResources().getColor(R.color.text_color_title));
        warningRecordView.setBackgroundResource(R.mipmap.ic_warnning_dis);
        warningRecordTv.setTextColor(getResources().getColor(R.color.btn_normal_start_color));
        optRecordView.setBackgroundResource(R.mipmap.ic_opt_record);
        optRecordTv.setTextColor(getResources().getColor(R.color.text_color_title));
    }

    /**
     * Both send helpers skip sending when no handler exists.
     */
    private void mySendMessage(Message msg) {
        if (myHandle != null) {
            myHandle.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHandle != null) {
            myHandle.sendEmptyMessage(what);
        }
    }

    /**
     * Static with a weak reference so queued messages do not keep a closed activity alive; a
     * cleared reference makes every message a no-op.
     */
    private static class MyHandle extends Handler {
        private WeakReference<RecordActivity> activityWeakReference = null;

        public MyHandle(RecordActivity activity) {
            activityWeakReference = new WeakReference<RecordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (activityWeakReference.get() == null) {
                return;
            }
            switch (msg.what) {
                // Refreshes the adapter after praseData changed the list, ends the active spinner
                // and shows recordRl only when there are no records.
                case MSG_GET_DATA_SUC:
                    activityWeakReference.get().animRecyclerView.getAdapter().notifyDataSetChanged();
                    if (activityWeakReference.get().isFreshing) {
                        activityWeakReference.get().isFreshing = false;
                        activityWeakReference.get().animRecyclerView.refreshComplate();
                    }
                    if (activityWeakReference.get().isLoading) {
                        activityWeakReference.get().isLoading = false;
                        activityWeakReference.get().animRecyclerView.loadMoreComplate();
                    }

                    if (activityWeakReference.get().recordBeans != null && activityWeakReference.get().recordBeans.size() > 0) {
                        activityWeakReference.get().recordRl.setVisibility(View.GONE);
                    } else {
                        activityWeakReference.get().recordRl.setVisibility(View.VISIBLE);
                    }
                    MyLog.e(TAG, "完成");
                    break;

                case MSG_GET_DATA_FAIL:
                    if (activityWeakReference.get().isFreshing) {
                        activityWeakReference.get().isFreshing = false;
                        activityWeakReference.get().animRecyclerView.refreshComplate();
                    }
                    if (activityWeakReference.get().isLoading) {
                        activityWeakReference.get().isLoading = false;
                        activityWeakReference.get().animRecyclerView.loadMoreComplate();
                    }
                    activityWeakReference.get().showToast(activityWeakReference.get(), activityWeakReference.get().getString(R.string.fail));
                    break;

                // The lock has cleared the records, so the local list is emptied to match and the
                // toast names the cleared type when it is known.
                case MSG_DELET_ALL_SUC: {
                    if (activityWeakReference.get().pd.isShowing()) {
                        activityWeakReference.get().pd.dismiss();
                    }
                    activityWeakReference.get().recordBeans.clear();
                    activityWeakReference.get().animRecyclerView.getAdapter().notifyDataSetChanged();
                    String str = activityWeakReference.get().combinationStr();
                    if (str != null) {
                        activityWeakReference.get().showToast(activityWeakReference.get(), activityWeakReference.get().getString(R.string.empty) + str + activityWeakReference.get().getString(R.string.suc));
                    } else {
                        activityWeakReference.get().showToast(activityWeakReference.get(), activityWeakReference.get().getString(R.string.suc));
                    }

                }
                break;
                case MSG_DELET_ALL_FAIL: {
                    if (activityWeakReference.get().pd.isShowing()) {
                        activityWeakReference.get().pd.dismiss();
                    }
                    activityWeakReference.get().showToast(activityWeakReference.get(), activityWeakReference.get().getString(R.string.fail));
                }
                break;
                // The Timer fired before any delete-all reply: the progress dialog is closed and a
                // timeout toast is shown.
                case MSG_GET_VERSION_TIMEOUT:
                    if (activityWeakReference.get().pd.isShowing()) {
                        activityWeakReference.get().pd.dismiss();
                    }
                    String tipStr = activityWeakReference.get().getString(R.string.empty) + activityWeakReference.get().combinationStr() + activityWeakReference.get().getString(R.string.time_out) + "!";
                    activityWeakReference.get().showToast(activityWeakReference.get(),tipStr);
                    break;
            }
        }
    }
}
