package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bean.IrisBean;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/**
 * Adds an iris to the current lock: the name is sent with FUNC_ADD_IRIS_USER, then the lock
 * waits for the eye and pushes FUNC_ADD_IRIS_RESULT. Success returns RESULT_OK. A timeout or
 * leaving the screen while the lock waits sends FUNC_CANCEL_IRIS_REGIST.
 * The caller's "device" extra is not read: the lock is always RunStatus.currentLock.
 * The name must not be in use for another one of this lock in the local database, which keeps it
 * with the new id the result reports; a result of 10 means the lock knows that eye already.
 */
public class AddIrisActivity extends BlueBaseActivity implements View.OnClickListener {

    private static final String TAG = AddIrisActivity.class.getSimpleName();
    private static final int MSG_ADD_TIMEOUT = 1;
    private static final int MSG_EXIT = 2;
    /** result status: the lock already holds what was presented */
    private static final int RESULT_KNOWN = 10;
    /** how long the lock is given to enrol the eye */
    private static final int ADD_TIMEOUT = 60 * 1000;
    /** name field width in the lock's iris records */
    private static final int NAME_MAX_BYTES = 25;

    private Button backBtn = null;
    private Button okBtn = null;
    private EditText nameEt = null;
    private TextView tipTv = null;
    /** true from the add request until the result, a failure or the timeout */
    private boolean isAdding = false;
    /** the name being enrolled, kept in the local database with the new id */
    private String addingName = null;
    /** the screen closes once the cancel is answered (or MSG_EXIT fires) */
    private boolean isExit = false;
    private MyHandler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credential);
        myHandler = new MyHandler(this);
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.ipc_add) + getString(R.string.iris));
        ((ImageView) findViewById(R.id.image_credential)).setImageResource(R.mipmap.lris_icon);
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        nameEt = (EditText) findViewById(R.id.et_name);
        tipTv = (TextView) findViewById(R.id.tv_tip);
        tipTv.setText(R.string.add_cred_iris_tip);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                doBack();
                break;
            case R.id.btn_ok:
                String name = nameEt.getText().toString().trim();
                if (name.length() == 0) {
                    showToast(this, getString(R.string.add_cred_name_empty));
                } else if (name.getBytes(StandardCharsets.UTF_8).length > NAME_MAX_BYTES) {
                    showToast(this, getString(R.string.add_cred_name_long));
                } else if (DBUtils.isIrisExistName(this, RunStatus.currentLock.getDeviceAddr(), name)) {
                    showToast(this, getString(R.string.add_cred_name_exists));
                } else {
                    isAdding = true;
                    addingName = name;
                    okBtn.setEnabled(false);
                    nameEt.setEnabled(false);
                    pd.show();
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentAddIrisUser(RunStatus.currentLock.getUserIMEI(), name));
                    sendMessage();
                    myHandler.sendEmptyMessageDelayed(MSG_ADD_TIMEOUT, ADD_TIMEOUT);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    /**
     * While the lock waits for the eye the enrolment is cancelled first; the screen closes on the
     * answer, or after 3 s without one.
     */
    private void doBack() {
        if (isAdding && !isExit) {
            isExit = true;
            sendCancel();
            myHandler.sendEmptyMessageDelayed(MSG_EXIT, 3000);
        } else {
            finish();
        }
    }

    private void sendCancel() {
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentCancelIrisRegist(RunStatus.currentLock.getUserIMEI()));
        sendMessage();
    }

    /** Ends a failed attempt and lets the user try again. */
    private void addFail(String msg) {
        isAdding = false;
        myHandler.removeMessages(MSG_ADD_TIMEOUT);
        okBtn.setEnabled(true);
        nameEt.setEnabled(true);
        tipTv.setText(R.string.add_cred_iris_tip);
        if (pd.isShowing()) {
            pd.dismiss();
        }
        showToast(this, msg);
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte type = BlueProfileBackData.getInstance().getDataType();
        MyLog.i(TAG, "handlerBackMsg type=" + type + " data[0]=" + (data.length > 0 ? data[0] : -1));
        if (data.length == 0) {
            return;
        }
        if (ConstantValue.FUNC_ADD_IRIS_USER == type) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (data[0] == 0) {
                tipTv.setText(R.string.add_cred_iris_wait);
            } else if (isAdding) {
                addFail(ErrorCode.getBleErrorString(this, data[0]));
            }
        } else if (ConstantValue.FUNC_ADD_IRIS_RESULT == type) {
            if (!isAdding) {
                return;
            }
            if (data[0] == 0) {
                isAdding = false;
                myHandler.removeMessages(MSG_ADD_TIMEOUT);
                if (data.length > 2) {
                    int id = ((data[1] & 0xff) << 8) + (data[2] & 0xff);
                    DBUtils.addLockInfo(this, RunStatus.currentLock.getDeviceAddr(), new IrisBean(id, addingName, null, null, 1));
                }
                showToast(this, getString(R.string.str_opt_add_iris));
                setResult(RESULT_OK);
                finish();
            } else if (data[0] == RESULT_KNOWN) {
                addFail(getString(R.string.add_cred_known));
            } else {
                addFail(ErrorCode.getBleErrorString(this, data[0]));
            }
        } else if (ConstantValue.FUNC_CANCEL_IRIS_REGIST == type) {
            if (isExit) {
                finish();
            }
        }
    }

    private static class MyHandler extends Handler {
        private WeakReference<AddIrisActivity> wf = null;

        public MyHandler(AddIrisActivity activity) {
            wf = new WeakReference<AddIrisActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wf.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_ADD_TIMEOUT:
                    // The lock is told to stop waiting before the user may try again.
                    wf.get().sendCancel();
                    wf.get().addFail(wf.get().getString(R.string.add_cred_timeout));
                    break;
                case MSG_EXIT:
                    wf.get().finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * finish() is posted with runOnUiThread so it runs on the UI thread, whatever thread reports
     * the Bluetooth event.
     */
    private void finishActivityOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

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

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
