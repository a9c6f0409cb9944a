package rollup.wifiblelockapp.activity.btlock;

import android.content.Intent;
import android.os.Bundle;

import rollup.wifiblelockapp.bean.FingerPrintBean;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * Adds a fingerprint (or, with the "isVein" extra, a finger vein) to the current lock (see
 * AddCredentialActivity): the name is sent with FUNC_ADD_FINGER_PRINT, then the lock takes several
 * presses, pushing FUNC_ADD_FP_RESULT 0x10 after each and 0 when done. A timeout or leaving the
 * screen while the lock waits sends FUNC_CANCEL_FP_REGIST. A fingerprint returns RESULT_OK; a vein,
 * which FingerAddVideoActivity opens without a request code, is reported to
 * FingerPrintConfigActivity with "addSuc".
 */
public class AddFingerPrintActivity extends AddCredentialActivity {

    /** name field width in the lock's fingerprint records */
    private static final int NAME_MAX_BYTES = 14;
    /** FUNC_ADD_FP_RESULT status of one press taken: [1] presses so far, [2] presses needed */
    private static final int FP_RESULT_PRESS = 0x10;

    private boolean isVein = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the screen is built: it picks the title, icon and tips.
        isVein = getIntent().getBooleanExtra("isVein", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTitleRes() {
        return isVein ? R.string.finger_vein : R.string.fingerprint;
    }

    @Override
    protected int getIconRes() {
        return isVein ? R.mipmap.add_vena_iocn : R.mipmap.add_finger_iocn;
    }

    @Override
    protected int getTipRes() {
        return isVein ? R.string.add_cred_vein_tip : R.string.add_cred_fp_tip;
    }

    @Override
    protected int getWaitRes() {
        return isVein ? R.string.add_cred_vein_wait : R.string.add_cred_fp_wait;
    }

    @Override
    protected int getAddedRes() {
        return isVein ? R.string.str_opt_add_feature : R.string.str_opt_add_finger;
    }

    @Override
    protected byte getAddType() {
        return ConstantValue.FUNC_ADD_FINGER_PRINT;
    }

    @Override
    protected byte getResultType() {
        return ConstantValue.FUNC_ADD_FP_RESULT;
    }

    @Override
    protected byte getCancelType() {
        return ConstantValue.FUNC_CANCEL_FP_REGIST;
    }

    @Override
    protected int getNameMaxBytes() {
        return NAME_MAX_BYTES;
    }

    @Override
    protected boolean isNameInUse(String addr, String name) {
        return DBUtils.isFpExistName(this, addr, name);
    }

    @Override
    protected byte[] contentAdd(String token, String name) {
        return BlueProfile.getInstance().contentAddFingerPrint(token, name);
    }

    @Override
    protected byte[] contentCancel(String token) {
        return BlueProfile.getInstance().contentCancelFpRegist(token);
    }

    @Override
    protected void saveAdded(String addr, int id, String name) {
        DBUtils.addLockInfo(this, addr, new FingerPrintBean(id, name, null, null, 1));
    }

    /** Each press taken shows how many the lock has and needs. */
    @Override
    protected boolean showProgress() {
        if ((data[0] & 0xFF) == FP_RESULT_PRESS && data.length > 2) {
            tipTv.setText(getString(R.string.add_cred_fp_press, data[1], data[2]));
            return true;
        }
        return false;
    }

    @Override
    protected void reportAdded() {
        if (isVein) {
            // The list screen is below in the task: CLEAR_TOP with SINGLE_TOP hands it
            // the flag through onNewIntent instead of creating it again.
            Intent intent = new Intent(this, FingerPrintConfigActivity.class);
            intent.putExtra("addSuc", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            super.reportAdded();
        }
    }
}
