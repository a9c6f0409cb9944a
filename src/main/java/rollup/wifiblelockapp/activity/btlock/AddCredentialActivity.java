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
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/**
 * Adds a credential (card, fingerprint, face, iris) to the current lock: the name is sent with the
 * add command, then the lock waits for what is presented and pushes the result frame. Success
 * returns RESULT_OK. A timeout or leaving the screen while the lock waits sends the cancel command.
 * The name must not be in use for another one of this lock in the local database, which keeps it
 * with the new id the result reports; a result of 10 means the lock knows that one already.
 * The caller's "device" extra is not read: the lock is always RunStatus.currentLock.
 * Subclasses give the function codes, commands, texts and local records of their kind; the codes
 * are read each time they are needed, as BlueProfile assigns some of them when it loads.
 */
public abstract class AddCredentialActivity extends BlueBaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    private static final int MSG_ADD_TIMEOUT = 1;
    private static final int MSG_EXIT = 2;
    /** result status: the lock already holds what was presented */
    private static final int RESULT_KNOWN = 10;
    /** how long the lock is given to take what is presented */
    private static final int ADD_TIMEOUT = 60 * 1000;
    /** name field width in the lock's records */
    private static final int NAME_MAX_BYTES = 25;

    private Button backBtn = null;
    private Button okBtn = null;
    private EditText nameEt = null;
    protected TextView tipTv = null;
    /** true from the add request until the result, a failure or the timeout */
    private boolean isAdding = false;
    /** the name being enrolled, kept in the local database with the new id */
    private String addingName = null;
    /** the screen closes once the cancel is answered (or MSG_EXIT fires) */
    private boolean isExit = false;
    private MyHandler myHandler = null;

    /** the kind's name, shown after "add" in the title */
    protected abstract int getTitleRes();

    protected abstract int getIconRes();

    /** the tip before the add request and after a failure */
    protected abstract int getTipRes();

    /** the tip once the lock waits for what is presented */
    protected abstract int getWaitRes();

    /** the toast on success */
    protected abstract int getAddedRes();

    protected abstract byte getAddType();

    protected abstract byte getResultType();

    protected abstract byte getCancelType();

    /** true if another one of the lock at addr in the local database has this name */
    protected abstract boolean isNameInUse(String addr, String name);

    protected abstract byte[] contentAdd(String token, String name);

    protected abstract byte[] contentCancel(String token);

    /** keeps the name with the new id in the local database */
    protected abstract void saveAdded(String addr, int id, String name);

    /** name field width in the lock's records of this kind */
    protected int getNameMaxBytes() {
        return NAME_MAX_BYTES;
    }

    /**
     * Shows a result that only reports progress (the lock goes on waiting) and returns true;
     * returns false for a result that ends the attempt. None by default.
     */
    protected boolean showProgress() {
        return false;
    }

    /** Tells the caller of the success before the screen closes. */
    protected void reportAdded() {
        setResult(RESULT_OK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credential);
        myHandler = new MyHandler(this);
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.ipc_add) + getString(getTitleRes()));
        ((ImageView) findViewById(R.id.image_credential)).setImageResource(getIconRes());
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        nameEt = (EditText) findViewById(R.id.et_name);
        tipTv = (TextView) findViewById(R.id.tv_tip);
        tipTv.setText(getTipRes());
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
                } else if (name.getBytes(StandardCharsets.UTF_8).length > getNameMaxBytes()) {
                    showToast(this, getString(R.string.add_cred_name_long));
                } else if (isNameInUse(RunStatus.currentLock.getDeviceAddr(), name)) {
                    showToast(this, getString(R.string.add_cred_name_exists));
                } else {
                    isAdding = true;
                    addingName = name;
                    okBtn.setEnabled(false);
                    nameEt.setEnabled(false);
                    pd.show();
                    listBytes = BlueProfile.getInstance().requestData(contentAdd(RunStatus.currentLock.getUserIMEI(), name));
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
     * While the lock waits the enrolment is cancelled first; the screen closes on the answer, or
     * after 3 s without one.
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
        listBytes = BlueProfile.getInstance().requestData(contentCancel(RunStatus.currentLock.getUserIMEI()));
        sendMessage();
    }

    /** Ends a failed attempt and lets the user try again. */
    private void addFail(String msg) {
        isAdding = false;
        myHandler.removeMessages(MSG_ADD_TIMEOUT);
        okBtn.setEnabled(true);
        nameEt.setEnabled(true);
        tipTv.setText(getTipRes());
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
        if (getAddType() == type) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (data[0] == 0) {
                tipTv.setText(getWaitRes());
            } else if (isAdding) {
                addFail(ErrorCode.getBleErrorString(this, data[0]));
            }
        } else if (getResultType() == type) {
            if (!isAdding) {
                return;
            }
            if (data[0] == 0) {
                isAdding = false;
                myHandler.removeMessages(MSG_ADD_TIMEOUT);
                if (data.length > 2) {
                    int id = ((data[1] & 0xff) << 8) + (data[2] & 0xff);
                    saveAdded(RunStatus.currentLock.getDeviceAddr(), id, addingName);
                }
                showToast(this, getString(getAddedRes()));
                reportAdded();
                finish();
            } else if (!showProgress()) {
                addFail(data[0] == RESULT_KNOWN ? getString(R.string.add_cred_known) : ErrorCode.getBleErrorString(this, data[0]));
            }
        } else if (getCancelType() == type) {
            if (isExit) {
                finish();
            }
        }
    }

    private static class MyHandler extends Handler {
        private WeakReference<AddCredentialActivity> wf = null;

        public MyHandler(AddCredentialActivity activity) {
            wf = new WeakReference<AddCredentialActivity>(activity);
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
