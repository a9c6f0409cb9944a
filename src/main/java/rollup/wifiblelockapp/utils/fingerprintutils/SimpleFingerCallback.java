package rollup.wifiblelockapp.utils.fingerprintutils;

/**
 * 指纹验证结果回调
 */
public abstract class SimpleFingerCallback {

    /** 验证通过 */
    public void onSucceed() {
    }

    /** 手指未能识别（每次一回） */
    public void onFailed() {
    }

    /** 系统里录入的指纹有变化，需 FingerManager.updateFingerData 后重新验证 */
    public void onChange() {
    }
}
