/*
 * Keeps the app-wide runtime state as public static fields that any caller can read and overwrite.
 * The state covers the selected lock, the user and version objects (created when the class loads),
 * the home id, verification-code fields, and the background and login flags. It also holds one
 * device-change listener: setDataChangeListen stores it and notifyDataChange calls it, so only the
 * listener set most recently is told.
 */
package rollup.wifiblelockapp.config;

import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.UserInfo;
import rollup.wifiblelockapp.bean.VersionInfo;

/**
 * App状态信息
 */
public class RunStatus {

    /**
     * 当前选中的门锁
     */
    public static LockDevice currentLock = new LockDevice();

    /**
     * 用户信息
     */
    public static UserInfo userInfo = new UserInfo();

    /**
     * 允许通知
     */
    public static boolean showNoticefication = true;

    /**
     * 当前点选的家id
     */
    public static long currentHomeId = 0;

    /**
     * 注销账号 验证码
     */
    public static long timeCancelCode = 0;


    /**
     * 账号绑定验证码
     */
    public static long timeBindingCode = 0;
    public static String accountBindingCode = null;

    /**
     * 注册验证码
     */
    public static long timeObtainCode = 0;
    public static String accountCode = null;


    /**
     * 忘记密码 验证码
     */
    public static long timeObtainCodeForget = 0;
    public static String accountCodeForget = null;


    /**
     * 当前版本信息
     */
    public static VersionInfo versionInfo = new VersionInfo();

    /**
     * There is one slot, not a list, so setting a listener replaces the one before it.
     */
    private static OnDevicesDataChange onDevicesDataChange;

    /**
     * 当前临时开锁的涂鸦devId
     */
    public static volatile String tuyaDevIdVideo;

    /**
     * 计数有多少个Activity界面存在
     */
    public static int counStartAcitivty = 0;


    /**
     * Passing null turns notifications off.
     */
    public static void setDataChangeListen(OnDevicesDataChange onDevicesDataChange) {
        RunStatus.onDevicesDataChange = onDevicesDataChange;
    }

    /**
     * 数据发生变化
     */
    public static void notifyDataChange() {
        // Without this check, a call made before any listener is set would throw. With it, such a
        // call does nothing.
        if (onDevicesDataChange != null) {
            // The listener runs synchronously, on the same thread that called notifyDataChange.
            onDevicesDataChange.devicesChange();
        }
    }

    public interface OnDevicesDataChange {
        void devicesChange();
    }

    //程序是否处于后台运行
    public static boolean isBackRunning = false;


    // 当前用户状态是否正常登录状态
    public static volatile boolean isLoginStatus = false;

}
