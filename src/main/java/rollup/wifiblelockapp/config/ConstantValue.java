/*
 * Holds the app's fixed values as public static fields of one class, read directly by name, with
 * no instances or methods. The groups are download paths, record and device type codes,
 * single-byte lock command codes (FUNC_), feature bit masks, record codes, setting value tables,
 * message types and TUYA_ alarm codes. Each code only has meaning inside its own group, so fields
 * from different groups can share a number. Every int and String field is final, but the FUNC_
 * bytes are plain static fields, so Java does not allow them as switch case labels.
 */
package rollup.wifiblelockapp.config;

/**
 * 常量
 */
public class ConstantValue {

    /**
     * It has a slash at both ends so it can sit between a base path and a file name: base B + this
     * + TEMP_DOWNLOAD_FILE_NAME gives B/download/download.temp with no doubled or missing
     * separator.
     */
    public static final String DOWN_LOAD_DIR = "/download/";

    public static final String TEMP_DOWNLOAD_FILE_NAME = "download.temp";

    /**
     * Uses the same slash-on-both-ends form as DOWN_LOAD_DIR, so it joins a base path and a file
     * name the same way.
     */
    public static final String TUYA_MEDIA_DIR = "/TuyaMedia/";


    /**
     * Record type codes 0 to 2. The matching record-code groups below use ranges that do not
     * overlap: LOCK_RECORD_ uses 1 to 12, OPT_RECORD_ uses 0x11 to 0x1F and WARN_RECORD_ uses 0x21
     * to 0x27.
     */
    public static final int RECORD_TYPE_LOCK = 0;
    public static final int RECORD_TYPE_OPT = 1;
    public static final int RECORD_TYPE_WARN = 2;

    /**
     * Device kind codes start at 1, so 0 is not one of them.
     */
    public static final int TYPE_GW = 1;
    public static final int TYPE_LOCK = 2;

    public static final int MAX_NUMBER_MSG = 500;
    public static final int MAX_NUMBER_OPT_MSG = 50;
    public static final int MAX_NUMBER_GW = 3;
    public static final int MAX_NUMBER_LOCK = 12;

    /**
     * Part of the MSG_TYPE_ family, which continues further down. Together the two blocks use each
     * value from 0 to 9 exactly once.
     */
    public static final int MSG_TYPE_UNLOCK_BT = 7;
    public static final int MSG_TYPE_UNLOCK_IRIS = 5;

    public static final String BLE_LOCK_NAME = "IUPLOCK";
    public static final String BLE_LOCK_NAME_1 = "Rollup";

    /**
     * Status codes 0 to 3, one value for each state.
     */
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_BT_CONNECT = 2;
    public static final int STATUS_TUYA_ONLINE = 3;

    /**
     * Command codes are Java bytes, which are signed. Any value above 0x7F needs a (byte) cast and
     * is stored as a negative number: (byte)0xC8 holds -56. Before comparing one with a frame byte
     * read as an unsigned int, mask it with 0xFF.
     */
    public static byte FUNC_BIND = 0x01;
    public static byte FUNC_DOORBELL_PUSH = 0x02;

    public static byte FUNC_SYN_TIME = 0x02;

    public static byte FUNC_GATEWAY_RELEASE = 0x09;
    public static byte FUNC_GET_VERSION = 0x05;
    public static byte FUNC_BT_LOCK_OPT = 0x03;
    public static byte FUNC_UNBIND_LOCK = 0x04;

    public static byte FUNC_SET_TUYA_WBRU_INTO_VIDEO = 0x06;

    public static byte FUNC_WIFI_SET_RESULT = 0x0F;
    public static byte FUNC_SET_WIFI = 0x0B;

    public static byte FUNC_SET_TUYA_SETWIFI_MODE = 0x07;

    public static byte FUNC_SET_TUYA_SETWIFI_MODE_RESULT = 0x08;

    /**
     * The card commands take the consecutive codes 0x1F to 0x23, in the order add, delete, get,
     * add result, cancel. The fingerprint block (0x29 to 0x2D) and the face block (0x33 to 0x37)
     * use the same order, each starting 10 codes after the previous block.
     */
    public static byte FUNC_ADD_CARD = 0x1F;
    public static byte FUNC_DEL_CARD = 0x20;
    public static byte FUNC_GET_CARD = 0x21;
    public static byte FUNC_ADD_CARD_RESULT = 0x22;
    public static byte FUNC_ADD_CARD_CANCEL = 0x23;

    /**
     * The password commands use the same add, delete, get order in 0x15 to 0x17, with no result or
     * cancel code.
     */
    public static byte FUNC_ADD_PSD = 0x15;
    public static byte FUNC_DEL_PSD = 0x16;
    public static byte FUNC_GET_PSD = 0x17;

    public static byte FUNC_ADD_FINGER_PRINT = 0x29;
    public static byte FUNC_DEL_FINGER_PRINT = 0x2A;
    public static byte FUNC_GET_FINGER_PRINT = 0x2B;
    public static byte FUNC_ADD_FP_RESULT = 0x2C;
    public static byte FUNC_CANCEL_FP_REGIST = 0x2D;

    public static byte FUNC_ADD_FACE_USER = 0x33;
    public static byte FUNC_DEL_FACE_USER = 0x34;
    public static byte FUNC_GET_FACE_USER = 0x35;
    public static byte FUNC_ADD_FACE_RESULT = 0x36;
    public static byte FUNC_CANCEL_FACE_REGIST = 0x37;

    public static byte FUNC_ADD_IRIS_USER;
    public static byte FUNC_DEL_IRIS_USER;
    public static byte FUNC_GET_IRIS_USER;
    public static byte FUNC_ADD_IRIS_RESULT;
    public static byte FUNC_CANCEL_IRIS_REGIST;

    /**
     * The get code is one lower than the set code (0x67 get, 0x68 set). The activation pair and
     * every settings pair below follow the same rule.
     */
    public static byte FUNC_SET_POWER_SAVING_MODE = 0x68;
    public static byte FUNC_GET_POWER_SAVING_MODE = 0x67;

    /**
     * Both values are above 0x7F, so they are stored as -56 and -55.
     */
    public static byte FUNC_SET_NOTIFICATION_BINDING = (byte) 0xC8;
    public static byte FUNC_SET_ENTERING_NETWORK = (byte) 0xC9;
    public static byte FUNC_LOW_POWER_PUSH = 0x01;
    public static byte FUNC_TAKE_PIC = 0x0D;
    public static byte FUNC_TAKE_VIDEO = 0x0E;
    public static byte FUNC_GET_RECORD = 0x5B;
    public static byte FUNC_CLEAN_RECORD = 0x5C;

    /**
     * The (byte) cast stores 0x98 as -104 and 0x97 as -105.
     */
    public static byte FUNC_SET_ACTIVATION = (byte)0x98;

    public static byte FUNC_GET_ACTIVATION = (byte)0x97;

    /**
     * Each GET code is odd and its SET partner is exactly one higher. For example AUTO_LOCK is
     * 0x6D/0x6E and KEEP_OPEN is 0x81/0x82, and ALL_PARAMS covers 0x65/0x66. Codes from 0x80 up
     * need the byte cast.
     */
    public static byte FUNC_SETTINGS_GET_ALL_PARAMS = 0x65;
    public static byte FUNC_SETTINGS_GET_KEEP_OPEN = (byte) 0x81;
    public static byte FUNC_SETTINGS_GET_LANGUAGE = 0x7F;
    public static byte FUNC_SETTINGS_GET_MOTOR_TORQUE = (byte) 0x83;
    public static byte FUNC_SETTINGS_GET_PICK = 0x7D;
    public static byte FUNC_SETTINGS_GET_PSD_MULTI = 0x69;
    public static byte FUNC_SETTINGS_GET_INCLINED_TONGUE_RELEASE_LEVEL = 0x6B;
    public static byte FUNC_SETTINGS_GET_AUTO_LOCK = 0x6D;
    public static byte FUNC_SETTINGS_GET_SOUND_LEVEL = 0x71;
    public static byte FUNC_SETTINGS_GET_BODY_SENSOR = 0x6F;
    public static byte FUNC_SETTINGS_GET_FACE_STATUS = 0x73;
    public static byte FUNC_SETTINGS_GET_SELF_FIRING_LOCK = 0x75;
    public static byte FUNC_SETTINGS_GET_ROTATION_DIRECTION = 0x77;
    public static byte FUNC_SETTINGS_GET_INCLINED_TONGUE_RESET_TIME = 0x79;
    public static byte FUNC_SETTINGS_GET_AFTER_DOORBELL = 0x7B;
    public static byte FUNC_SETTINGS_SET_KEEP_OPEN = (byte) 0x82;
    public static byte FUNC_SETTINGS_SET_LANGUAGE = (byte) 0x80;
    public static byte FUNC_SETTINGS_SET_MOTOR_TORQUE = (byte) 0x84;
    public static byte FUNC_SETTINGS_SET_PICK = 0x7E;
    /**
     * TOUCHING is written set-first, but it follows the same rule: 0x85 gets and 0x86 sets.
     */
    public static byte FUNC_SETTINGS_SET_TOUCHING = (byte) 0x86;
    public static byte FUNC_SETTINGS_GET_TOUCHING = (byte) 0x85;
    public static byte FUNC_SETTINGS_SET_ALL_PARAMS = 0x66;
    public static byte FUNC_SETTINGS_SET_PSD_MULTI = 0x6A;
    public static byte FUNC_SETTINGS_SET_INCLINED_TONGUE_RELEASE_LEVEL = 0x6C;
    public static byte FUNC_SETTINGS_SET_AUTO_LOCK = 0x6E;
    public static byte FUNC_SETTINGS_SET_BODY_SENSOR = 0x70;
    public static byte FUNC_SETTINGS_SET_SOUND_LEVEL = 0x72;
    public static byte FUNC_SETTINGS_SET_FACE_STATUS = 0x74;
    public static byte FUNC_SETTINGS_SET_SELF_FIRING_LOCK = 0x76;
    public static byte FUNC_SETTINGS_SET_ROTATION_DIRECTION = 0x78;
    public static byte FUNC_SETTINGS_SET_INCLINED_TONGUE_RESET_TIME = 0x7A;
    public static byte FUNC_SETTINGS_SET_AFTER_DOORBELL = 0x7C;

    /**
     * Decodes a feature word. The low nibble holds a type number, and each other mask is one bit
     * from 0x10 up to 0x1000000. For example, 0x2032 & 0x0F = 2, and the 0x10, 0x20 and 0x2000
     * bits are set while 0x80 is clear.
     */
    public static final int FEATURE_LOCK_TYPE_MASK = 0x0F;//类型
    public static final int FEATURE_FP_MASK = 0x20;
    public static final int FEATURE_VEIN_MASK = 0x40;
    public static final int FEATURE_CARD_MASK = 0x80;
    public static final int FEATURE_LOCAL_NUM_PSD_MASK = 0x10;
    /**
     * From here on the masks are above 0xFF, so the feature word must be kept as an int. Held in a
     * byte, it would lose the face bit and every bit after it.
     */
    public static final int FEATURE_FACE_MASK = 0x100;
    public static final int FEATURE_IRIS_MASK = 0x200;
    public static final int FEATURE_OFFLINE_PSD = 0x400;
    public static final int FEATURE_BT_KB = 0x800;
    public static final int FEATURE_WIFI = 0x1000;
    public static final int FEATURE_TAKE_PIC = 0x2000;
    public static final int FEATURE_TAKE_VIDEO = 0x4000;
    public static final int FEATURE_ACTIVATION = 0x8000;
    public static final int FEATURE_BODY_SENSOR = 0x10000;
    public static final int FEATURE_TUYA_WBRU = 0x20000;
    public static final int FEATURE_TUYA_T31 = 0x40000;
    public static final int FEATURE_L10_MV = 0x80000;
    public static final int FEATURE_FENGMING = 0x100000;
    public static final int FEATURE_DOORBELL_RINGTONE = 0x200000;
    public static final int FEATURE_MODIFIABLE_PASSWORD = 0x400000;
    public static final int FEATURE_TEMPORARY_PASSWORD = 0x800000;
    public static final int FEATURE_DIRECTLY_CONFIGURING = 0x1000000;


    /**
     * Operation record codes run from 0x11 to 0x1F. Add and delete alternate for IC, fingerprint
     * and password (0x11 to 0x16), then face and iris (0x17 to 0x1A). The delete-all codes fill
     * 0x1B to 0x1F.
     */
    public static final int OPT_RECORD_ADD_IC = 0x11;
    public static final int OPT_RECORD_DEL_IC = 0x12;
    public static final int OPT_RECORD_ADD_FINGER = 0x13;
    public static final int OPT_RECORD_DEL_FINGER = 0x14;
    public static final int OPT_RECORD_ADD_PSD = 0x15;
    public static final int OPT_RECORD_DEL_PSD = 0x16;
    public static final int OPT_RECORD_DEL_ALL_IC = 0x1B;
    public static final int OPT_RECORD_DEL_ALL_FINGER = 0x1C;
    public static final int OPT_RECORD_DEL_ALL_PSD = 0x1D;
    public static final int OPT_RECORD_ADD_FACE = 0x17;
    public static final int OPT_RECORD_DEL_FACE = 0x18;
    public static final int OPT_RECORD_DEL_ALL_FACE = 0x1E;
    public static final int OPT_RECORD_ADD_IRIS = 0x19;
    public static final int OPT_RECORD_DEL_IRIS = 0x1A;
    public static final int OPT_RECORD_DEL_ALL_IRIS = 0x1F;
    //锁开门记录
    public static final int LOCK_RECORD_IC = 1;
    /**
     * The unlock record codes cover 1 to 12 with no gaps, and three offline password variants take
     * 8 to 10.
     */
    public static final int LOCK_RECORD_FINGER = 2;
    public static final int LOCK_RECORD_PSD = 3;
    public static final int LOCK_RECORD_ADMIN = 4;
    public static final int LOCK_RECORD_FACE = 5;
    public static final int LOCK_RECORD_IRIS = 6;
    public static final int LOCK_RECORD_INDOOR = 7;
    public static final int LOCK_RECORD_OFFLINE_PSD_1 = 8;
    public static final int LOCK_RECORD_OFFLINE_PSD_2 = 9;
    public static final int LOCK_RECORD_OFFLINE_PSD_3 = 10;
    public static final int LOCK_RECORD_COMP_PSD = 11;
    public static final int LOCK_RECORD_REMOTE = 12;
    public static final int LOCK_OPT_SPACE_TIME = 8;
    //锁警告记录
    public static final int WARN_RECORD_IC_ERROR = 0x21;
    /**
     * The warning codes take 0x21 to 0x27, above the 0x1F top of the operation record codes.
     */
    public static final int WARN_RECORD_FINGER_ERROR = 0x22;
    public static final int WARN_RECORD_PSD_ERROR = 0x23;
    public static final int WARN_RECORD_IRIS_ERROR = 0x24;
    public static final int WARN_RECORD_FACE_ERROR = 0x25;
    public static final int WARN_RECORD_PICK_WARNNING = 0x26;
    public static final int WARN_RECORD_LOW_POWER = 0x27;



    //蓝牙锁最大值
    public static final int MAX_IC_NUMS = 100;
    /**
     * Capacity for each credential kind. Iris has a smaller limit of 20.
     */
    public static final int MAX_FINGER_NUMS = 100;
    public static final int MAX_PSD_NUMS = 100;
    public static final int MAX_FACE_NUMS = 100;
    public static final int MAX_IRIS_NUM = 20;

    public static final String WIFI_DEV_PREFIX = "BLUFI";

    /**
     * Four selectable values, with 0 as the first choice.
     */
    public static final int VALUE_AUTO_LOCK_TIME_0 = 0;
    public static final int VALUE_AUTO_LOCK_TIME_1 = 15;
    public static final int VALUE_AUTO_LOCK_TIME_2 = 30;
    public static final int VALUE_AUTO_LOCK_TIME_3 = 50;

    public static final int VALUE_SOUND_LEVEL_0 = 0;
    public static final int VALUE_SOUND_LEVEL_1 = 1;
    public static final int VALUE_SOUND_LEVEL_2 = 2;
    public static final int VALUE_SOUND_LEVEL_3 = 3;

    public static final int VALUE_SOUND_LEVEL_CIRCUIT_0 = 0;
    public static final int VALUE_SOUND_LEVEL_CHANGER_1 = 1;

    /**
     * Level N is stored as N+1: LEVEL_0 is 0x01 and LEVEL_9 is 0x0A. Subtract 1 to index a
     * ten-entry list.
     */
    public static final int VALUE_INCLINED_TONGUE_RELEASE_LEVEL_0 = 0x01;
    public static final int VALUE_INCLINED_TONGUE_RELEASE_LEVEL_1 = 0x02;
    public static final int VALUE_INCLINED_TONGUE_RELEASE_LEVEL_2 = 0x03;
    public static final int VALUE_INCLINED_TONGUE_RELEASE_LEVEL_3 = 0x04;
    public static final int VALUE_INCLINED_TONGUE_RELEASE_LEVEL_4 = 0x05;
    public static final int VALUE_INCLINED_TONGUE_RELEASE_LEVEL_5 = 0x06;
    public static final int VALUE_INCLINED_TONGUE_RELEASE_LEVEL_6 = 0x07;
    public static final int VALUE_INCLINED_TONGUE_RELEASE_LEVEL_7 = 0x08;
    public static final int VALUE_INCLINED_TONGUE_RELEASE_LEVEL_8 = 0x09;
    public static final int VALUE_INCLINED_TONGUE_RELEASE_LEVEL_9 = 0x0A;

    /**
     * TIMEn is stored as n+1: TIME1 is 0x02 and TIME7 is 0x08.
     */
    public static final int VALUE_INCLINED_TONGUE_RESET_TIME1 = 0x02;
    public static final int VALUE_INCLINED_TONGUE_RESET_TIME2 = 0x03;
    public static final int VALUE_INCLINED_TONGUE_RESET_TIME3 = 0x04;
    public static final int VALUE_INCLINED_TONGUE_RESET_TIME4 = 0x05;
    public static final int VALUE_INCLINED_TONGUE_RESET_TIME5 = 0x06;
    public static final int VALUE_INCLINED_TONGUE_RESET_TIME6 = 0x07;
    public static final int VALUE_INCLINED_TONGUE_RESET_TIME7 = 0x08;

    public static final int VALUE_MOTOR_LEVEL_0 = 0;
    public static final int VALUE_MOTOR_LEVEL_1 = 1;
    public static final int VALUE_MOTOR_LEVEL_2 = 2;

    /**
     * Picks what happens after the doorbell: 0 for a picture, 1 for a video.
     */
    public static final int VALUE_ACTION_AFTER_DOORBELL_PIC = 0;
    public static final int VALUE_ACTION_AFTER_DOORBELL_VIDEO = 1;
    /**
     * Second block of MSG_TYPE_. Together with UNLOCK_BT (7) and UNLOCK_IRIS (5) above, it fills 0
     * to 9.
     */
    public static final int MSG_TYPE_UNLOCK_FACE = 4;
    public static final int MSG_TYPE_UNLOCK_CARD = 2;
    public static final int MSG_TYPE_UNLOCK_VEIN = 6;
    public static final int MSG_TYPE_LOCK = 8;
    public static final int MSG_TYPE_LOWBATERY = 9;
    public static final int MSG_TYPE_UNLOCK_PSD = 1;
    public static final int MSG_TYPE_UNLOCK_FP = 3;
    public static final int MSG_TYPE_UNLOCK_REMOTEUSER = 0;

    public static final int VALUE_ROTATION_CW = 0;
    public static final int VALUE_ROTATION_CCW = 1;

    //应用参数配置
    public static final int HANDLER_SEND = 100;
    public static final int HANDLER_BACK = 200;
    public static final int HANDLER_DISCONNECT = 400;
    public static final int HANDLER_THREAD = 500;
    public static final int TUYA_UNLOCK_TIMEOUT = 20;//s
    public static final int PROBLEM_5 = 105;
    /**
     * 512 is the default MTU length kept by the app.
     */
    public static final int DEFAULT_MTU_LENGTH = 512;//mtu
    public static final String TUYA_PRODUCTID_1 = "s94gafh2zsxyq0yh";//普通WiFi锁
    public static final String TUYA_PRODUCTID_2 = "fbk1ajcxqrtuf0ta";//红外WiFi锁
    public static final String TUYA_PRODUCTID_3 = "i6aqr5p01jizhrql";//手指微信锁ZKWZFF-03
    public static final String TUYA_PRODUCTID_4 = "m5mpbnwupnpugudv";//ZKWZFF-02
    public static final String TUYA_PRODUCTID_5 = "yaccp49yso92pv4z";//SF321
    public static final String TUYA_PRODUCTID_6 = "2ozatbevnhxeok0y";//SF322
    public static final String TUYA_PRODUCTID_7 = "wf9dfdtqjmmfdegf";//SGY-GZ18-20
    public static final String TUYA_PRODUCTID_8 = "kaxoscsacfyslp4g";//双目人脸锁

    /**
     * 涂鸦报警类型
     */
    public static final int TUYA_ALBUM_Remote = 1;//远程开门
    /**
     * Some labels repeat under different codes (1 and 16, 2 and 8, 3 and 9), so match these alarms
     * by number, not by label.
     */
    public static final int TUYA_ALBUM_Fingerprint = 2;//指纹开门
    public static final int TUYA_ALBUM_Password = 3;//密码开门
    public static final int TUYA_ALBUM_Card = 4;//卡片
    public static final int TUYA_ALBUM_Face = 5;//人脸
    public static final int TUYA_ALBUM_Palmprint = 6;//掌纹
    public static final int TUYA_ALBUM_Trial = 7;//试用
    public static final int TUYA_ALBUM_Fingerprint_open = 8;//指纹开门
    public static final int TUYA_ALBUM_Password_open = 9;//密码开门
    public static final int TUYA_ALBUM_CARD_UNLOCK = 10;//卡片开锁
    public static final int TUYA_ALBUM_FACE_UNLOCK = 11;//人脸解锁
    public static final int TUYA_ALBUM_VOLAR_UNLOCKING = 12;//静脉推送
    public static final int TUYA_ALBUM_FINGER_UNLOCKING = 13;//手指解锁
    public static final int TUYA_ALBUM_FINGER_TEMPORARY = 14;//临时用户
    public static final int TUYA_ALBUM_FINGER_DYNAMIC = 15;//动态密码
    public static final int TUYA_ALBUM_FINGER_REMOTE = 16;//远程开门
    public static final int TUYA_ALBUM_FINGER_OFFLINE = 17;//离线开门
    public static final int TUYA_ALBUM_FINGER_DOORBELL = 18;//门铃
    public static final int TUYA_ALBUM_FINGER_HIJACKING = 19;//劫持
    public static final int TUYA_ALBUM_FINGER_LOW_POWER = 20;//低电量
    public static final int TUYA_ALBUM_FINGER_KEY_INSERTION = 21;//劫持钥匙插卡
    public static final int TUYA_ALBUM_FINGER_HIGH_TEMPERATURE = 22;//高温 挟持
    public static final int TUYA_ALBUM_FINGER_DOORBELL_OR_REMOTE_DOOR_OPENING = 23;//门铃或远程开门
    public static final int TUYA_ALBUM_FINGER_SOMEONE_STAYS = 24;//有人长时间停留
    public static final int TUYA_ALBUM_FINGER_LOCK_IS_LOCKDAMEGED = 25;//锁体是否损坏
    public static final int TUYA_ALBUM_FINGER_SPECIAL_FINGERPRINT_UNLOCKING = 26;//特权指纹解锁
    public static final int TUYA_ALBUM_FINGER_UNLOCK_IN_ARMING_MODE = 27;//布防模式下开锁报警
    public static final int TUYA_ALBUM_FINGER_UNLOCK_IN_DOOR_OPENING = 28;//开门开锁
    /**
     * Its value 0 means the codes 0 to 28 are each used once. Zero is therefore a real alarm and
     * cannot stand for "no alarm".
     */
    public static final int TUYA_ALBUM_PRYING_ALARM = 0;//防撬报警


}
