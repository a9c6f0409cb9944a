package rollup.wifiblelockapp.activity.btlock;

import rollup.wifiblelockapp.bean.FaceBean;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * Adds a face to the current lock (see AddCredentialActivity): the name is sent with
 * FUNC_ADD_FACE_USER, then the lock waits for the face and pushes FUNC_ADD_FACE_RESULT; a timeout
 * or leaving the screen while the lock waits sends FUNC_CANCEL_FACE_REGIST.
 */
public class AddFaceActivity extends AddCredentialActivity {

    @Override
    protected int getTitleRes() {
        return R.string.face;
    }

    @Override
    protected int getIconRes() {
        return R.mipmap.face_icons;
    }

    @Override
    protected int getTipRes() {
        return R.string.add_cred_face_tip;
    }

    @Override
    protected int getWaitRes() {
        return R.string.add_cred_face_wait;
    }

    @Override
    protected int getAddedRes() {
        return R.string.str_opt_add_face;
    }

    @Override
    protected byte getAddType() {
        return ConstantValue.FUNC_ADD_FACE_USER;
    }

    @Override
    protected byte getResultType() {
        return ConstantValue.FUNC_ADD_FACE_RESULT;
    }

    @Override
    protected byte getCancelType() {
        return ConstantValue.FUNC_CANCEL_FACE_REGIST;
    }

    @Override
    protected boolean isNameInUse(String addr, String name) {
        return DBUtils.isFaceExistName(this, addr, name);
    }

    @Override
    protected byte[] contentAdd(String token, String name) {
        return BlueProfile.getInstance().contentAddFaceUser(token, name);
    }

    @Override
    protected byte[] contentCancel(String token) {
        return BlueProfile.getInstance().contentCancelFaceRegist(token);
    }

    @Override
    protected void saveAdded(String addr, int id, String name) {
        DBUtils.addLockInfo(this, addr, new FaceBean(id, name, null, null, 1));
    }
}
