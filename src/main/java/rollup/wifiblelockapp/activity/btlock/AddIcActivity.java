package rollup.wifiblelockapp.activity.btlock;

import rollup.wifiblelockapp.bean.IcBean;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * Adds an IC card to the current lock (see AddCredentialActivity): the name is sent with
 * FUNC_ADD_CARD, then the lock waits for the card and pushes FUNC_ADD_CARD_RESULT; a timeout or
 * leaving the screen while the lock waits sends FUNC_ADD_CARD_CANCEL.
 */
public class AddIcActivity extends AddCredentialActivity {

    @Override
    protected int getTitleRes() {
        return R.string.card;
    }

    @Override
    protected int getIconRes() {
        return R.mipmap.card_icon;
    }

    @Override
    protected int getTipRes() {
        return R.string.add_cred_card_tip;
    }

    @Override
    protected int getWaitRes() {
        return R.string.add_cred_card_wait;
    }

    @Override
    protected int getAddedRes() {
        return R.string.str_opt_add_ic;
    }

    @Override
    protected byte getAddType() {
        return ConstantValue.FUNC_ADD_CARD;
    }

    @Override
    protected byte getResultType() {
        return ConstantValue.FUNC_ADD_CARD_RESULT;
    }

    @Override
    protected byte getCancelType() {
        return ConstantValue.FUNC_ADD_CARD_CANCEL;
    }

    @Override
    protected boolean isNameInUse(String addr, String name) {
        return DBUtils.isIcExistName(this, addr, name);
    }

    @Override
    protected byte[] contentAdd(String token, String name) {
        return BlueProfile.getInstance().contentAddIc(token, name);
    }

    @Override
    protected byte[] contentCancel(String token) {
        return BlueProfile.getInstance().contentCancelAddIc(token);
    }

    @Override
    protected void saveAdded(String addr, int id, String name) {
        DBUtils.addLockInfo(this, addr, new IcBean(id, null, name, null, null, 1));
    }
}
