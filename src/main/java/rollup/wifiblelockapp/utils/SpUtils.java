/*
 * Stores and reads the app's persistent settings in three Android SharedPreferences files: one for
 * device and lock settings, one for numbered log strings, and one for account, prompt and
 * push-notification flags. Each public pair of static methods opens its file through a private
 * helper, reads with a fixed default, or writes through an editor that it commits at once. Some
 * entries use a lock's mac string as the key, or as a key suffix, so each lock gets its own value.
 * deleteAll writes one supplied int, String and boolean over most known keys in the login and data
 * files.
 */
package rollup.wifiblelockapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import rollup.wifiblelockapp.application.MainApplication;

/**
 * 处理SP数据保存等操作的工具类
 */

public class SpUtils {

    /**
     * Name of the preferences file for lock and device settings, per-mac entries and the gesture
     * password.
     */
    private final static String SP_NAME = "data_sp";

    /**
     * Name of a separate file that holds only the entries written by setLog.
     */
    private final static String LOG_NAME = "log_sp";

    /**
     * Name of the file for login credentials, city, privacy and prompt flags, and
     * push-notification switches.
     */
    private final static String LOGIN_NAME = "login_sp";

    private final static String KEY_LOGIN_STATUS = "login_status";

    private final static String KEY_ACCOUNT = "account";

    private final static String KEY_PSD = "psd";

    private final static String KEY_EMAIL = "email";

    private final static String KEY_CITY = "city";

    private final static String KEY_POWERMODE = "power_mode";

    private final static String KEY_PSD_MULT = "psd_mult";

    private final static String KEY_INCLINED_TONGUE_RELEASE = "inclined_tongue_release";

    private final static String KEY_AUTO_LOCK = "auto_lock";

    private final static String KEY_BODY_SENSOR = "body_sensor";

    private final static String KEY_SOUND_LEVEL = "sound_level";

    private final static String KEY_SOUND_LEVEL_NUZZER = "sound_level_buzzer";

    private final static String KEY_FACE = "face";

    private final static String KEY_SELF_FIRING_LOCK = "self_firing_lock";

    private final static String KEY_MOTOR_ROTATION_DIRECTION = "direction";

    private final static String KEY_INCLINED_TONGUE_RESET = "inclined_tongue_reset";

    private final static String KEY_ACTION_AFTER_DOORBELL = "action_after_doorbell";

    private final static String KEY_ACTIVE_MODE = "active_mode";

    private final static String KEY_SHOW_TIP = "show_tip";

    private final static String KEY_VIDEO_STATE = "video_state";

    private final static String ALLOW_FINGER = "allow_finger";

    private final static String ALLOW_GESTURE = "allow_gesture";

    private final static String GESTURE_PSD = "gesture_psd";

    /**
     * Used as a prefix, not a whole key: setLockVersion appends the mac, and deleteAll finds every
     * such entry with startsWith.
     */
    private final static String KEY_LOCK_VERSION = "lock_version";

    private final static String KEY_PICK_STATUS = "pick_status";

    private final static String KEY_LANGUAGE = "language";

    private final static String KEY_KEEP_OPEN = "keep_open";

    private final static String KEY_TOUCHING = "touching";

    //设置电机扭矩
    private final static String KEY_SET_MOTOR_TORQUE = "key_set_motor_torque";

    /**
     * Lives in the login file, not the data file, so deleteAll resets it with the boolean given
     * for login status.
     */
    private final static String Key_PRIVACY_POLICY_TIPS = "privacy_policy_tips";

    private final static String KEY_TUYA_NOTIFY_PUSH_STATUS ="tuya_notify_push_status";

    private final static String KEY_TUYA_FAMILY_PUSH_STATUS="tuya_family_push_status";

    private final static String KEY_TUYA_MARKETING_PUSH_STATUS="tuya_marketing_push_status";

    /**
     * Every device-setting accessor goes through here, so changing SP_NAME or the mode moves all
     * of them together. The file is opened by name on each call, not cached in a field.
     */
    private static SharedPreferences getSharedPreferences(Context context){

        return context.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);

    }

    /**
     * Used only by setLog and getLog.
     */
    private static SharedPreferences getSharedPreferencesLog(Context context){

        return context.getSharedPreferences(LOG_NAME, Context.MODE_MULTI_PROCESS);

    }

    /**
     * Backs account, password, email and city, the privacy and prompt flags, the push switches and
     * the extra third-party login strings.
     */
    private static SharedPreferences getSharedPreferencesLogin(Context context){

        return context.getSharedPreferences(LOGIN_NAME, Context.MODE_MULTI_PROCESS);

    }

    /**
     * Returns false until setPrivacyPolicyTip has stored a value.
     */
    public static boolean getPrivacyPolicyTip(Context context){

        return getSharedPreferencesLogin(context).getBoolean(Key_PRIVACY_POLICY_TIPS,false);

    }

    public static void setPrivacyPolicyTip(Context context, boolean tips){

        SharedPreferences.Editor editor = getSharedPreferencesLogin(context).edit();

        editor.putBoolean(Key_PRIVACY_POLICY_TIPS,tips);

        // commit writes synchronously before returning, so a read right after sees the new value.
        // Every setter in this class uses the same commit step.
        editor.commit();

    }

    /**
     * Defaults to false, so a fresh install reads as logged out.
     */
    public static boolean getLoginStatus(Context context){

        return getSharedPreferencesLogin(context).getBoolean(KEY_LOGIN_STATUS,false);

    }

    public static void setLoginStatus(Context context,boolean status){

        SharedPreferences.Editor editor = getSharedPreferencesLogin(context).edit();

        editor.putBoolean(KEY_LOGIN_STATUS,status);

        editor.commit();

    }

    /**
     * Unlike the other login-related flags, this one is kept in the data file, so deleteAll resets
     * it in its second editor.
     */
    public static boolean getVideostate(Context context){
        return getSharedPreferences(context).getBoolean(KEY_VIDEO_STATE,false);
    }

    public static void setVideostate(Context context,boolean status ){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putBoolean(KEY_VIDEO_STATE,status);

        editor.commit();
    }

    /**
     * Returns null when no account is stored, or when deleteAll has run with a null string.
     */
    public static String getAccount(Context context){

        return getSharedPreferencesLogin(context).getString(KEY_ACCOUNT,null);

    }

    public static void setAccount(Context context,String account){

        SharedPreferences.Editor editor = getSharedPreferencesLogin(context).edit();

        editor.putString(KEY_ACCOUNT,account);

        editor.commit();

    }

    /**
     * The password is stored as the plain string it was given; nothing here encodes it.
     */
    public static String getPsd(Context context){

        return getSharedPreferencesLogin(context).getString(KEY_PSD,null);

    }

    public static void setPsd(Context context,String psd){

        SharedPreferences.Editor editor = getSharedPreferencesLogin(context).edit();

        editor.putString(KEY_PSD,psd);

        editor.commit();

    }

    public static String getEmail(Context context){

        return getSharedPreferencesLogin(context).getString(KEY_EMAIL,null);

    }

    public static void setEmail(Context context,String email){

        SharedPreferences.Editor editor = getSharedPreferencesLogin(context).edit();

        editor.putString(KEY_EMAIL,email);

        editor.commit();

    }

    public static String getCity(Context context){

        return getSharedPreferencesLogin(context).getString(KEY_CITY,null);

    }

    public static void setCity(Context context,String city){

        SharedPreferences.Editor editor = getSharedPreferencesLogin(context).edit();

        editor.putString(KEY_CITY,city);

        editor.commit();

    }

    /**
     * Returns 0 until a mode is stored. deleteAll overwrites it with its int argument.
     */
    public static int getPowerMode(Context context){

        return getSharedPreferences(context).getInt(KEY_POWERMODE,0);

    }

    public static void setPowerMode(Context context,int mode){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_POWERMODE,mode);

        editor.commit();

    }

    public static int getPsdMulti(Context context){

        return getSharedPreferences(context).getInt(KEY_PSD_MULT,0);

    }

    public static void setPsdMulti(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_PSD_MULT,value);

        editor.commit();

    }

    public static int getInclinedTongueRelease(Context context){

        // Default is 4, not 0, so an unset value and a value reset by deleteAll can differ. After
        // deleteAll(ctx, 0, null, false) the key exists with 0, so this returns 0, not 4.
        return getSharedPreferences(context).getInt(KEY_INCLINED_TONGUE_RELEASE,4);

    }

    public static void setInclinedTongueRelease(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_INCLINED_TONGUE_RELEASE,value);

        editor.commit();

    }

    public static int getAutoLock(Context context){

        return getSharedPreferences(context).getInt(KEY_AUTO_LOCK,0);

    }

    public static void setAutoLock(Context context,int autoLock){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_AUTO_LOCK,autoLock);

        editor.commit();

    }

    public static int getBodySensor(Context context){

        // Defaults to 1 when unset.
        return getSharedPreferences(context).getInt(KEY_BODY_SENSOR,1);

    }

    public static void setBodySensor(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_BODY_SENSOR,value);

        editor.commit();

    }

    public static int getSountLevelBuzzer(Context context){

        // The key string is "sound_level_buzzer", separate from KEY_SOUND_LEVEL, so the buzzer
        // level and the general sound level are stored independently. Defaults to 1.
        return getSharedPreferences(context).getInt(KEY_SOUND_LEVEL_NUZZER,1);

    }

    public static void setSountLevelBuzzer(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_SOUND_LEVEL_NUZZER,value);

        editor.commit();

    }

    public static int getSountLevel(Context context){

        // Defaults to 2 when unset.
        return getSharedPreferences(context).getInt(KEY_SOUND_LEVEL,2);

    }

    public static void setSountLevel(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_SOUND_LEVEL,value);

        editor.commit();

    }

    public static int getFace(Context context){

        // Defaults to 1 when unset.
        return getSharedPreferences(context).getInt(KEY_FACE,1);

    }

    public static void setFace(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_FACE,value);

        editor.commit();

    }

    public static int getSelfFiringLock(Context context){

        return getSharedPreferences(context).getInt(KEY_SELF_FIRING_LOCK,0);

    }

    public static void setSelfFiringLock(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_SELF_FIRING_LOCK,value);

        editor.commit();

    }

    public static int getPickStatus(Context context){

        return getSharedPreferences(context).getInt(KEY_PICK_STATUS,0);

    }

    public static void setPickStatus(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_PICK_STATUS,value);

        editor.commit();

    }

    public static int getLanguage(Context context){

        return getSharedPreferences(context).getInt(KEY_LANGUAGE,0);

    }

    public static void setLanguage(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_LANGUAGE,value);

        editor.commit();

    }

    public static int getKeepOpen(Context context){

        return getSharedPreferences(context).getInt(KEY_KEEP_OPEN,0);

    }

    public static void setKeepOpen(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_KEEP_OPEN,value);

        editor.commit();

    }

    public static int getTouching(Context context){

        return getSharedPreferences(context).getInt(KEY_TOUCHING,0);

    }

    public static void setTouching(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_TOUCHING,value);

        editor.commit();

    }

    public static int getMotorRotationDirection(Context context){

        return getSharedPreferences(context).getInt(KEY_MOTOR_ROTATION_DIRECTION,0);

    }

    public static void setMotorRotationDirection(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_MOTOR_ROTATION_DIRECTION,value);

        editor.commit();

    }

    public static int getInclinedTongueReset(Context context){

        return getSharedPreferences(context).getInt(KEY_INCLINED_TONGUE_RESET,4);

    }

    public static void setInclinedTongueReset(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_INCLINED_TONGUE_RESET,value);

        editor.commit();

    }

    public static int getActionAfterDoorbell(Context context){

        return getSharedPreferences(context).getInt(KEY_ACTION_AFTER_DOORBELL,0);

    }

    public static void setActionAfterDoorbell(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_ACTION_AFTER_DOORBELL,value);

        editor.commit();

    }

    public static int getActiveMode(Context context){

        return getSharedPreferences(context).getInt(KEY_ACTIVE_MODE,0);

    }

    public static void setActiveMode(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_ACTIVE_MODE,value);

        editor.commit();

    }

    /**
     * Defaults to true, so the tip shows until setShowTip(false) is stored.
     */
    public static boolean getShowTip(Context context){

        return getSharedPreferences(context).getBoolean(KEY_SHOW_TIP,true);

    }

    public static void setShowTip(Context context ,boolean show){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putBoolean(KEY_SHOW_TIP,show);

        editor.commit();

    }

    public static boolean getAllowFinger(Context context){

        return getSharedPreferences(context).getBoolean(ALLOW_FINGER,false);

    }

    public static void setAllowFinger(Context context,boolean status){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putBoolean(ALLOW_FINGER,status);

        editor.commit();

    }

    public static boolean getAllowGesture(Context context){

        return getSharedPreferences(context).getBoolean(ALLOW_GESTURE,false);

    }

    public static void setAllowGesture(Context context,boolean status){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putBoolean(ALLOW_GESTURE,status);

        editor.commit();

    }

    public static String getGesturePsd(Context context){

        // Kept in the data file under a fixed key, so one gesture password is shared by all locks.
        return getSharedPreferences(context).getString(GESTURE_PSD,null);

    }

    public static void setGesturePsd(Context context,String psd){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putString(GESTURE_PSD,psd);

        editor.commit();

    }

    /**
     * The key is the mac string itself, with no prefix, so a null or empty mac selects whatever is
     * stored under that exact key.
     */
    public static String getActiveCode(Context context,String mac){

        return getSharedPreferences(context).getString(mac,null);

    }

    /**
     * Writes the code under the bare mac key that getActiveCode reads. setWiFiName and setTuyaMAC
     * also use the bare mac as their key.
     */
    public static void setActivieCode(Context context,String mac,String code){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putString(mac,code);

        editor.commit();

    }

    /**
     * The key is "lock_version" followed directly by the mac, e.g. mac "AA:BB" gives key
     * "lock_versionAA:BB". Each lock therefore keeps its own version string.
     */
    public static String getLockVersion(Context context,String mac){

        return getSharedPreferences(context).getString(KEY_LOCK_VERSION + mac,null);

    }

    public static void setLockVersion(Context context,String mac,String doorVersion){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        // This prefixed key form is what deleteAll later matches with
        // startsWith(KEY_LOCK_VERSION).
        editor.putString(KEY_LOCK_VERSION + mac, doorVersion);

        editor.commit();
    }

    /**
     * The three push-status flags default to true, so notifications count as enabled until a false
     * is stored.
     */
    public static boolean getTuyaFamilyPushStatus(Context context){

        return getSharedPreferencesLogin(context).getBoolean(KEY_TUYA_FAMILY_PUSH_STATUS, true);

    }

    public static void setTuyaFamilyPushStatus(Context context,boolean status){

        SharedPreferences.Editor editor=getSharedPreferencesLogin(context).edit();

        editor.putBoolean(KEY_TUYA_FAMILY_PUSH_STATUS, status);

        editor.commit();

    }

    public static boolean getTuyaMarketPushStatus(Context context){

        return getSharedPreferencesLogin(context).getBoolean(KEY_TUYA_MARKETING_PUSH_STATUS,true);

    }

    public static void setTuyaMarketPushStatus(Context context, boolean status){

        SharedPreferences.Editor editor=getSharedPreferencesLogin(context).edit();

        editor.putBoolean(KEY_TUYA_MARKETING_PUSH_STATUS, status);

        editor.commit();

    }

    public static boolean getTuyaNotifyPushStatus(Context context){

        return getSharedPreferencesLogin(context).getBoolean(KEY_TUYA_NOTIFY_PUSH_STATUS,true);

    }

    public static void setTuyaNotifyPushStatus(Context context, boolean status){

        SharedPreferences.Editor editor=getSharedPreferencesLogin(context).edit();

        editor.putBoolean(KEY_TUYA_NOTIFY_PUSH_STATUS, status);

        editor.commit();

    }

    /**
     * Writes the supplied values over the keys instead of removing them, except that a null string
     * removes a String key, because SharedPreferences treats putString with null as remove. For
     * example, deleteAll(ctx, 0, null, false) clears the account and password, stores false in
     * each boolean, and stores 0 in every int setting.
     */
    public static void deleteAll(Context context,int value, String string,boolean status){

        // The login file is written and committed first. Its commit does not depend on the
        // data-file write that follows.
        SharedPreferences.Editor editor = getSharedPreferencesLogin(context).edit();

        // The same boolean is used for login status, the privacy tip and each prompt flag, so
        // every one of them ends up with one value.
        editor.putBoolean(KEY_LOGIN_STATUS,status);
        // One string replaces account, password, email, city and the two third-party login strings
        // alike.
        editor.putString(KEY_ACCOUNT, string);
        editor.putString(KEY_PSD, string);
        editor.putString(KEY_EMAIL, string);
        editor.putString(KEY_CITY, string);
        editor.putBoolean(Key_PRIVACY_POLICY_TIPS, status);
        editor.putBoolean(KEY_SET_UPDATE_BOX_IS_NOT_PROMPTED,status);
        editor.putBoolean(KEY_SET_DELETING_INSTALLATION_PACKAGE,status);
        editor.putBoolean(KEY_SET_NOTIFICATION_PERMISSIONS,status);
        editor.putBoolean(KEY_SET_PROMP_GUIDE_ADDING,status);
        editor.putString(KEY_SET_TUYA_ACC,string);
        editor.putString(KEY_SET_TUYA_PSD,string);
        editor.putBoolean(KEY_SET_LAUNCH_PAGE,status);

        editor.commit();

        // Second editor for the data file. The push-status keys in the login file and the entries
        // keyed by a bare mac are not touched by either editor.
        SharedPreferences.Editor sp = getSharedPreferences(context).edit();
        sp.putInt(KEY_POWERMODE, value);
        sp.putInt(KEY_PSD_MULT,value);
        // Every int setting gets the same value, whatever getter default it had (4, 2, 1 or 0).
        sp.putInt(KEY_INCLINED_TONGUE_RELEASE,value);
        sp.putInt(KEY_AUTO_LOCK,value);
        sp.putInt(KEY_BODY_SENSOR,value );
        sp.putInt(KEY_SOUND_LEVEL,value );
        sp.putInt(KEY_SOUND_LEVEL_NUZZER,value );
        sp.putInt(KEY_FACE,value );
        sp.putInt(KEY_SELF_FIRING_LOCK,value );
        sp.putInt(KEY_MOTOR_ROTATION_DIRECTION,value );
        sp.putInt(KEY_INCLINED_TONGUE_RESET,value );
        sp.putInt(KEY_ACTION_AFTER_DOORBELL,value );
        sp.putInt(KEY_ACTIVE_MODE,value );
        sp.putBoolean(KEY_SHOW_TIP,status );
        sp.putBoolean(ALLOW_FINGER,status );
        sp.putBoolean(ALLOW_GESTURE,status );
        sp.putString(GESTURE_PSD,string );
        sp.putBoolean(KEY_VIDEO_STATE,status );
        // getAll is read from the file as it stands before this editor commits, so only
        // lock_version keys that already exist are matched.
        for (String key : getSharedPreferences(context).getAll().keySet()) {
            // Matches every key that begins with the prefix, which covers all keys written by
            // setLockVersion.
            if (key.startsWith(KEY_LOCK_VERSION)) {
                sp.putString(key, string);
            }
        }
        // These puts are collected on the same editor, so the loop placed between them has no
        // effect on them.
        sp.putInt(KEY_PICK_STATUS,value);
        sp.putInt(KEY_LANGUAGE,value);
        sp.putInt(KEY_KEEP_OPEN,value);
        sp.putInt(KEY_TOUCHING,value);
        sp.putInt(KEY_SET_MOTOR_TORQUE, value);
        // One commit applies all queued data-file changes at once.
        sp.commit();

    }

    //存wifi名称
    public static void setWiFiName(Context context,String mac,String wifiName){

        // Stores under the bare mac key, the same key form used by setActivieCode and setTuyaMAC.
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putString(mac,wifiName);

        editor.commit();

    }

    //取wifi的名称
    public static String getWiFiName(Context context,String mac){

        // Reads the bare mac key, returning null when nothing is stored under it.
        return getSharedPreferences(context).getString(mac,null);

    }

    //存tuya mac
    public static void setTuyaMAC(Context context,String mac,String Tumac){

        // The Tumac value is stored with the given mac string as its key.
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(mac,Tumac);
        editor.commit();

    }

    //取tuya mac
    public static String getTuyaMAC(Context context,String mac){

        // Returns null when the key is absent.
        return getSharedPreferences(context).getString(mac,null);

    }

    public static int getMotorTorque(Context context){

        // Defaults to 0 when unset. deleteAll overwrites it with its int argument.
        return getSharedPreferences(context).getInt(KEY_SET_MOTOR_TORQUE,0);

    }

    public static void setMotorTorque(Context context,int value){

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(KEY_SET_MOTOR_TORQUE,value);

        editor.commit();

    }

     // -----------------------------------------日志记录数据区-----------------------------------------

    public static void setLog(int key,String log){
        // Takes its context from MainApplication.getInstance() rather than from a parameter, so
        // callers pass only the number and the text.
        SharedPreferences.Editor editor=getSharedPreferencesLog(MainApplication.getInstance()).edit();
        // The stored key is "KEY_LOG_" plus the number, e.g. key 3 becomes "KEY_LOG_3". Writing
        // the same number again replaces the earlier text.
        editor.putString("KEY_LOG_"+key,log);
        editor.commit();
    }

    public static String getLog(int key) {
        // Returns null for a number that setLog has never written.
        return getSharedPreferencesLog(MainApplication.getInstance()).getString("KEY_LOG_"+key,null);
    }

    /**
     * Stored in the login file. deleteAll resets it together with the other prompt flags.
     */
    private static final String KEY_SET_UPDATE_BOX_IS_NOT_PROMPTED="update_box_is_not_prompted";

    private static final String KEY_SET_DELETING_INSTALLATION_PACKAGE="deleting_installation_package";

    private static final String KEY_SET_NOTIFICATION_PERMISSIONS="notification_permissions";

    private static final String KEY_SET_PROMP_GUIDE_ADDING="promp_guide_adding";

    /**
     * The literal string is the key already on disk. Changing it would make getLaunchPage fall
     * back to its default.
     */
    private static final String KEY_SET_LAUNCH_PAGE="launch_pagh";

    // -----------全部设置界面是否提示数据区---------------

    //是否不提示更新

    public static void setUpdateBoxIsNotPrompted(Context context,boolean isOpen){
        // Each prompt setter below opens the login file and commits at once, like the earlier
        // setters.
        SharedPreferences.Editor editor=getSharedPreferencesLogin(context).edit();
        editor.putBoolean(KEY_SET_UPDATE_BOX_IS_NOT_PROMPTED,isOpen);
        editor.commit();
    }

    public static boolean getUpdateBoxIsNotPrompted(Context context){
        return getSharedPreferencesLogin(context).getBoolean(KEY_SET_UPDATE_BOX_IS_NOT_PROMPTED,false);
    }

    //删除已下载的安装包是否开启

    public static void setDeletingInstallationPackage(Context context,boolean isOpen){
        SharedPreferences.Editor editor=getSharedPreferencesLogin(context).edit();
        editor.putBoolean(KEY_SET_DELETING_INSTALLATION_PACKAGE,isOpen);
        editor.commit();
    }

    public static boolean getDeletingInstallationPackage(Context context){
        // Defaults to true, unlike getUpdateBoxIsNotPrompted and getNotificationPermissions, which
        // default to false.
        return getSharedPreferencesLogin(context).getBoolean(KEY_SET_DELETING_INSTALLATION_PACKAGE,true);
    }

    //是否提示通知权限

    public static void setNotificationPermissions(Context context,boolean isOpen){
        SharedPreferences.Editor editor=getSharedPreferencesLogin(context).edit();
        editor.putBoolean(KEY_SET_NOTIFICATION_PERMISSIONS,isOpen);
        editor.commit();
    }

    public static boolean getNotificationPermissions(Context context){
        return getSharedPreferencesLogin(context).getBoolean(KEY_SET_NOTIFICATION_PERMISSIONS,false);
    }

    //是否再添加门锁时提示添加引导
    public static void setPrompGuideAdding(Context context,boolean isOpen){
        SharedPreferences.Editor editor=getSharedPreferencesLogin(context).edit();
        editor.putBoolean(KEY_SET_PROMP_GUIDE_ADDING,isOpen);
        editor.commit();
    }

    public static boolean getPrompGuideAdding(Context context){
        // Defaults to true until a value is stored.
        return getSharedPreferencesLogin(context).getBoolean(KEY_SET_PROMP_GUIDE_ADDING,true);
    }

    //Tuya 存第三方登录需要的标记和密码

    private final static String KEY_SET_TUYA_ACC="tuya_acc";

    /**
     * Kept in the login file alongside KEY_SET_TUYA_ACC. deleteAll overwrites both with its string
     * argument.
     */
    private final static String KEY_SET_TUYA_PSD="tuya_psd";

    //启动页面是否开启过

    public static void setLaunchPage(Context context,boolean isOpen){
        SharedPreferences.Editor editor=getSharedPreferencesLogin(context).edit();
        editor.putBoolean(KEY_SET_LAUNCH_PAGE,isOpen);
        editor.commit();
    }

    public static boolean getLaunchPage(Context context){
        // Defaults to true, so a fresh install reads as true before setLaunchPage is called.
        return getSharedPreferencesLogin(context).getBoolean(KEY_SET_LAUNCH_PAGE,true);
    }

    /**
     * The string is stored as given. A null argument removes the key, and getTuyaAcc then returns
     * null.
     */
    public static void setTuyaAcc(Context context,String acc){
        SharedPreferences.Editor editor=getSharedPreferencesLogin(context).edit();
        editor.putString(KEY_SET_TUYA_ACC,acc);
        editor.commit();
    }

    public static String getTuyaAcc(Context context){
        // Returns null when nothing is stored or after deleteAll has run with a null string.
        return getSharedPreferencesLogin(context).getString(KEY_SET_TUYA_ACC,null);
    }

    public static void setTuyaPsd(Context context,String psd){
        SharedPreferences.Editor editor=getSharedPreferencesLogin(context).edit();
        editor.putString(KEY_SET_TUYA_PSD,psd);
        editor.commit();
    }

    public static String getTuyaPsd(Context context){
        return getSharedPreferencesLogin(context).getString(KEY_SET_TUYA_PSD,null);
    }
}
