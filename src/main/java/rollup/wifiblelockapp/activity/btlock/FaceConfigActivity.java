/*
 * Shows the face-user entries stored on the current lock, fetched over Bluetooth five at a time,
 * and lets the user delete one entry, clear them all or open AddFaceActivity. A pull-to-refresh or
 * load-more gesture sends a request and arms a 5-second timer. The reply comes back through
 * handlerBackMsg, which parses records into the faces list that the adapter also holds, then posts
 * MSG_UPDATE_LIST. MyHandler then stops the timer, redraws the list and closes whichever indicator
 * is open. A timeout goes through MSG_FACE_REGIST_TIMEOUT, then MSG_UPDATE_FAIL, then
 * MSG_UPDATE_LIST, so the indicators are always closed.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.app.Dialog;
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
import rollup.wifiblelockapp.adpter.FaceConfigAdp;
import rollup.wifiblelockapp.bean.FaceBean;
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

public class FaceConfigActivity extends BlueBaseActivity implements FaceConfigAdp.OnDelete, View.OnClickListener {

    private final String TAG = FaceConfigActivity.class.getSimpleName();
    private Context mContext;
    private final int REQEST_CODE = 1000, REQEST_RESULT = 1001;

    private TextView infoTV = null;
    private RelativeLayout noDataRl = null;
    private Button backBtn = null, clearBtn = null;

    private AnimRFRecyclerView recyclerView = null;

    private TextView irisAddTv = null;
    private RelativeLayout addFaceRl = null, addDeviceRl = null;

    private FaceConfigAdp adp = null;
    /**
     * The adapter is built over this same list, so each change here shows only after
     * notifyDataSetChanged. Entries keep the order they arrived in, which load-more relies on.
     */
    private ArrayList<FaceBean> faces = null;

    private static final int MSG_UPDATE_LIST = 1;
    private static final int MSG_UPDATE_FAIL = 2;
    private static final int MSG_GET_DELETE_FAIL = 3;
    private static final int MSG_FACE_REGIST_TIMEOUT = 4;

    private MyHandler myHandler = null;
    /**
     * An index of at least 0 marks a single-entry delete in flight; -1 marks a clear-all, and
     * handlerBackMsg picks its branch by this value.
     */
    private int deletingPosition = -1;

    /**
     * isSysWithDev becomes true once a reply has been handled and false when a refresh or load
     * starts or a send times out; it gates the add buttons. isFreshing and isLoading record which
     * list indicator must be closed.
     */
    private boolean isSysWithDev = false, isFreshing = false, isLoading = false;

    /**
     * Total reported by the lock in reply bytes 1 and 2; compared with ConstantValue.MAX_FACE_NUMS
     * before adding.
     */
    private int totolCount = 0;
    private LockDevice lockDevice = null;
    private Dialog dialog = null;
    private Timer TimeoutTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_config);
        mContext = this;
        // Forwarded unchanged to AddFaceActivity; requests in this screen address
        // RunStatus.currentLock instead.
        lockDevice = getIntent().getParcelableExtra("device");
        infoTV = (TextView) findViewById(R.id.tv_info);
        noDataRl = (RelativeLayout) findViewById(R.id.rl_no_data);
        backBtn = (Button) findViewById(R.id.btn_back);
        clearBtn = (Button) findViewById(R.id.btn_clear);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
        irisAddTv = (TextView) findViewById(R.id.tv_iris_add);
        addFaceRl = (RelativeLayout) findViewById(R.id.rl_add_face);
        addDeviceRl = (RelativeLayout) findViewById(R.id.rl_add_device);
        backBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        addFaceRl.setOnClickListener(this);
        addDeviceRl.setOnClickListener(this);
        faces = new ArrayList<>();
        adp = new FaceConfigAdp(this, faces, this);
        recyclerView.setAdapter(adp);
        myHandler = new MyHandler(this);
        // Resets the sync flag and closes whichever indicator is pending, so the list is not left
        // spinning after a failed send.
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

        AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adp);

        // Footer holding a small spinner, shown by the list while more entries load.
        LinearLayout footerView = new LinearLayout(this);
        footerView.setGravity(Gravity.CENTER);
        footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerView.addView(new ProgressBar(FaceConfigActivity.this, null, android.R.attr.progressBarStyleSmall));
        recyclerView.addFootView(footerView);

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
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
        // Puts the list into its refreshing state as soon as the screen opens.
        recyclerView.setRefresh(true);
    }

    /**
     * Asks for the first page, passing 0xffff and a count of 5; the timer is armed before sending
     * so a lost reply still ends the refresh.
     */
    private void refreshDatas() {
        startTiming();
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance()
                .contentGetFaceUser(RunStatus.currentLock.getUserIMEI(), 0xffff, (byte) 5));
        sendMessage();
    }

    /**
     * Continues after the last shown entry: if its id is 7, the request starts at 8. With an empty
     * list there is nothing to continue from, so the indicator is closed at once.
     */
    private void loadmoreDatas() {
        startTiming();
        if (faces.size() != 0) {
            listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance()
                    .contentGetFaceUser(RunStatus.currentLock.getUserIMEI(), faces.get(faces.size() - 1).getId() + 1, (byte) 5));
            sendMessage();
        } else {
            recyclerView.loadMoreComplate();
            isLoading = false;
            isSysWithDev = true;
        }
    }

    /**
     * Same request as a refresh, but with the caller's query type as the last argument.
     */
    private void queryAssignmentBytes(byte queryType) {
        startTiming();
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance()
                .contentGetFaceUser(RunStatus.currentLock.getUserIMEI(), 0xffff, queryType));
        sendMessage();
    }

    /**
     * Cancels any earlier timer first so that only one timeout is ever pending. The task runs on
     * the Timer's own thread and only posts a message, so the UI work happens on the handler's
     * thread.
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
     * Calling cancel on an already cancelled Timer has no effect, so this is safe to repeat.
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

    @Override
    protected void onDestroy() {
        // The timer is stopped and queued messages are removed before teardown, so no handler case
        // touches views after destroy. The dialog is dismissed so its window does not outlive the
        // activity.
        pauseTiming();
        sendMsgTimeoutCallback = null;
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Reply layout: byte 0 is the status (0 means success), bytes 1 and 2 are the total, and byte
     * 3 is the number of records that follow.
     */
    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte type = BlueProfileBackData.getInstance().getDataType();

        if (ConstantValue.FUNC_GET_FACE_USER == type) {
            if ((data[0] == 0)) {
                if (data.length > 3) {
                    if (data[3] > 0) {
                        // A refresh replaces the list, while a load-more page is appended.
                        if (isFreshing) {
                            faces.clear();
                        }
                        noDataRl.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // Parsing runs on the main thread and appends to faces. The adapter is
                        // told only afterwards, through MSG_UPDATE_LIST, on the handler's thread.
                        phaseFace(data);
                        mySendEmptyMessage(MSG_UPDATE_LIST);
                    } else {
                        if (faces != null && isFreshing) {
                            faces.clear();
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                        if (faces.size() == 0) {
                            infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.face)));
                            noDataRl.setVisibility(View.VISIBLE);
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                        mySendEmptyMessage(MSG_UPDATE_LIST);
                    }
                } else {
                    // Status 0 but too short to hold a count gives arg1 = 0, so the failure path
                    // shows no error toast.
                    Message message = new Message();
                    message.what = MSG_UPDATE_FAIL;
                    message.arg1 = data[0] & 0xff;
                    if (myHandler != null) {
                        mySendMessage(message);
                    }
                }
            } else {
                Message message = new Message();
                message.what = MSG_UPDATE_FAIL;
                // Masking keeps the status unsigned: byte 0x85 gives 133 instead of -123, and that
                // value is then looked up as a BLE error code.
                message.arg1 = data[0] & 0xff;
                if (myHandler != null) {
                    mySendMessage(message);
                }
            }
            // Set after every face-list reply, whether it succeeded or failed.
            isSysWithDev = true;
        } else if (ConstantValue.FUNC_DEL_FACE_USER == type) {
            if ((data[0] == 0)) {
                showToast(mContext, getString(R.string.suc));
                if (deletingPosition >= 0) {
                    // The id is read for the database delete before the entry is removed from the
                    // list, so both refer to the same record.
                    DBUtils.deleteLockFaceInfo(this, RunStatus.currentLock.getDeviceAddr(), faces.get(deletingPosition).getId());
                    faces.remove(deletingPosition);
                    // Kept at zero or above.
                    if (totolCount > 0) totolCount--;
                    if (faces.size() <= 0) {
                        infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.face)));
                        noDataRl.setVisibility(View.VISIBLE);
                    }
                    deletingPosition = -1;
                } else {
                    DBUtils.deleteAllLockFaceInfo(this, RunStatus.currentLock.getDeviceAddr());
                    faces.clear();
                    totolCount = 0;
                    noDataRl.setVisibility(View.VISIBLE);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Message message = new Message();
                message.what = MSG_GET_DELETE_FAIL;
                message.arg1 = data[0] & 0xff;
                if (myHandler != null) {
                    mySendMessage(message);
                }
            }
            isSysWithDev = true;
            pd.dismiss();
        } else {
            MyLog.e(TAG, "handlerBackMsg  ERROR!!!!");
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    // Record layout: 2-byte id, 4-byte start time, 4-byte end time, 1-byte name length, then a 25-byte name field
    private void phaseFace(byte[] data) {
        // Big-endian 16-bit total: bytes 0x01 and 0x2C give 300.
        totolCount = ((data[1] & 0xff) << 8) + (data[2] & 0xff);
        byte size = data[3];
        int index = 4;
        for (int i = 0; i < size; i++) {
            // Stops unless the 11 fixed bytes (id, two times, name length) are all present.
            if (index + 11 > data.length) {
                break;
            }
            int Userid = ((data[index++] & 0xff) << 8) + (data[index++] & 0xff);
            String startTime, endTime;
            int timeMode = 1;
            // Starting with 0xffL keeps the top byte in a long, so bytes 0x80 00 00 00 give
            // 2147483648, not a negative number.
            long startTimeStamp = ((data[index++] & 0xffL) << 24) + ((data[index++] & 0xff) << 16) + ((data[index++] & 0xff) << 8) + (data[index++] & 0xff);
            long endTimeStamp = ((data[index++] & 0xffL) << 24) + ((data[index++] & 0xff) << 16) + ((data[index++] & 0xff) << 8) + (data[index++] & 0xff);
            int nameLength = data[index++] & 0xff;
            // Capped at the 25-byte field and at the bytes left, so the copy cannot run past the
            // array.
            nameLength = Math.min(nameLength, Math.min(25, data.length - index));
            byte[] nameBytes = new byte[nameLength];
            System.arraycopy(data, index, nameBytes, 0, nameBytes.length);
            // Skips the whole name field whatever the real length; a length of 4 copies 4 bytes
            // but still moves 25, so each record takes 36 bytes.
            index += (25);
            // The lock sends seconds, so they are multiplied by 1000 for milliseconds. A start of
            // 0 gives mode 1 with null times.
            if (startTimeStamp != 0) {
                timeMode = 0;
                startTime = Utils.getTimeStringFromTimeStamp(startTimeStamp * 1000, "yyyy.MM.dd HH:mm:ss");
                endTime = Utils.getTimeStringFromTimeStamp(endTimeStamp * 1000, "yyyy.MM.dd HH:mm:ss");
            } else {
                startTime = null;
                endTime = null;
            }
            // Decoded with the platform default charset.
            String Username = new String(nameBytes);
            FaceBean bean = new FaceBean(Userid, Username, startTime, endTime, timeMode);
            faces.add(bean);
        }
    }

    /**
     * Closes the progress dialog so it is not left showing while the screen is hidden.
     */
    @Override
    protected void onStop() {
        if (pd.isShowing()) {
            pd.dismiss();
        }
        super.onStop();
    }

    /**
     * After AddFaceActivity reports success, a type-1 query is sent and the list is put back into
     * refresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.i(TAG, "onActivityResult---回调");
        if (requestCode == REQEST_CODE && resultCode == RESULT_OK) {
            MyLog.i(TAG, "回调成功");
            queryAssignmentBytes((byte) 1);
            recyclerView.setRefresh(true);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any open dialog is closed first so only one is shown. On confirm, the position is stored so
     * handlerBackMsg knows which entry to drop once the lock confirms the delete.
     */
    @Override
    public void delete(final int position) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(mContext, getString(R.string.tip), getString(R.string.delete_check), getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                pd.show();
                deletingPosition = position;
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance()
                        .contentDeleteFaceUser(RunStatus.currentLock.getUserIMEI(), faces.get(position).getId()));

                sendMessage();
            }
        });
        dialog.show();
    }

    /**
     * Uses -1 as deletingPosition and 0xffff as the id for a clear-all. With an empty list, only a
     * toast is shown.
     */
    private void cleanFaceCheck() {
        if (faces != null && faces.size() > 0) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = DialogUtils.get2ButtonDialog(FaceConfigActivity.this, getString(R.string.tip), getString(R.string.clean_face_check), getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                @Override
                public void onClick() {
                    pd.show();
                    deletingPosition = -1;
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance()
                            .contentDeleteFaceUser(RunStatus.currentLock.getUserIMEI(), 0xffff));
                    sendMessage();
                }
            });
            dialog.show();
        } else {
            showToast(FaceConfigActivity.this, getString(R.string.none_to_delete_record, getString(R.string.face)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_clear:
                cleanFaceCheck();
                break;
            case R.id.rl_add_device:
            case R.id.rl_add_face:
                // Adding needs a completed sync and a total below the lock's maximum.
                if (!isSysWithDev) {
                    showToast(this, getString(R.string.not_syn_with_lock));
                    return;
                } else if (totolCount >= ConstantValue.MAX_FACE_NUMS) {
                    showToast(FaceConfigActivity.this, getString(R.string.reach_the_max));
                    return;
                }
                Intent intent = new Intent(this, AddFaceActivity.class);
                intent.putExtra("device", lockDevice);
                startActivityForResult(intent, REQEST_CODE);
                break;
        }
    }

    /**
     * Messages are silently dropped when no handler exists.
     */
    private void mySendMessage(Message message) {
        if (myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    private void mySendEmptyMessage(int code) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(code);
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished screen alive. Each
     * message is ignored once the activity has been collected.
     */
    private static class MyHandler extends Handler {
        private WeakReference<FaceConfigActivity> activityRef = null;

        public MyHandler(FaceConfigActivity context) {
            super();
            activityRef = new WeakReference<FaceConfigActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                // Stops the timeout, redraws, and clears whichever indicator flag is set.
                case MSG_UPDATE_LIST:
                    activityRef.get().pauseTiming();
                    activityRef.get().recyclerView.getAdapter().notifyDataSetChanged();
                    if (activityRef.get().isFreshing) {
                        activityRef.get().isFreshing = false;
                        activityRef.get().recyclerView.refreshComplate();
                    }
                    if (activityRef.get().isLoading) {
                        activityRef.get().isLoading = false;
                        activityRef.get().recyclerView.loadMoreComplate();
                    }
                    break;
                // Shows the retry text only when nothing is listed, and a toast only for a nonzero
                // code. It then chains to MSG_UPDATE_LIST so the indicators close.
                case MSG_UPDATE_FAIL:
                    activityRef.get().pauseTiming();
                    if (activityRef.get().faces.size() == 0) {
                        activityRef.get().infoTV.setText(R.string.error_and_retry);
                        activityRef.get().noDataRl.setVisibility(View.VISIBLE);
                    }
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    if (msg.arg1 > 0) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    }
                    sendEmptyMessage(MSG_UPDATE_LIST);
                    break;
                // A failed delete leaves the list untouched and only closes the dialog and reports
                // the error.
                case MSG_GET_DELETE_FAIL:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    if (msg.arg1 > 0) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    }
                    break;
                // The resulting message has arg1 0, so a timeout closes the indicators without an
                // error toast.
                case MSG_FACE_REGIST_TIMEOUT:
                    sendEmptyMessage(MSG_UPDATE_FAIL);
                    break;
                default:
                    break;
            }

        }
    }
}
