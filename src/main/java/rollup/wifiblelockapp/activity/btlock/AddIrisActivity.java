package rollup.wifiblelockapp.activity.btlock;

import rollup.wifiblelockapp.bean.IrisBean;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * Adds an iris to the current lock (see AddCredentialActivity): the name is sent with
 * FUNC_ADD_IRIS_USER, then the lock waits for the eye and pushes FUNC_ADD_IRIS_RESULT; a timeout
 * or leaving the screen while the lock waits sends FUNC_CANCEL_IRIS_REGIST.
 */
public class AddIrisActivity extends AddCredentialActivity {

    @Override
    protected int getTitleRes() {
        return R.string.iris;
    }

    @Override
    protected int getIconRes() {
        return R.mipmap.lris_icon;
    }

    @Override
    protected int getTipRes() {
        return R.string.add_cred_iris_tip;
    }

    @Override
    protected int getWaitRes() {
        return R.string.add_cred_iris_wait;
    }

    @Override
    protected int getAddedRes() {
        return R.string.str_opt_add_iris;
    }

    @Override
    protected byte getAddType() {
        return ConstantValue.FUNC_ADD_IRIS_USER;
    }

    @Override
    protected byte getResultType() {
        return ConstantValue.FUNC_ADD_IRIS_RESULT;
    }

    @Override
    protected byte getCancelType() {
        return ConstantValue.FUNC_CANCEL_IRIS_REGIST;
    }

    @Override
    protected boolean isNameInUse(String addr, String name) {
        return DBUtils.isIrisExistName(this, addr, name);
    }

    @Override
    protected byte[] contentAdd(String token, String name) {
        return BlueProfile.getInstance().contentAddIrisUser(token, name);
    }

    @Override
    protected byte[] contentCancel(String token) {
        return BlueProfile.getInstance().contentCancelIrisRegist(token);
    }

    @Override
    protected void saveAdded(String addr, int id, String name) {
        DBUtils.addLockInfo(this, addr, new IrisBean(id, name, null, null, 1));
    }
}
