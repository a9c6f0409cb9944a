package rollup.wifiblelockapp.bluetooth;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import rollup.wifiblelockapp.config.ConstantValue;

/**
 * 蓝牙锁指令组包
 * <p>
 * Frame (both directions): HEAD(0xA5) · length(2, big-endian) · content(length bytes) · sum, where
 * sum is the low byte of the sum of all bytes before it. A request's content is
 * func(1) · tokenLen(1) · token(UTF-8) · parameters; a reply's content is func(1) · data, the func
 * being the request's. Frames go out in packets of PACKET_SIZE bytes, one GATT write or
 * notification each. Parameters: integers big-endian (ids 2 bytes, 0xFFFF = all / from the
 * start; times 4 bytes of Unix seconds, 0 = permanent), strings as len(1) · UTF-8, except the
 * auto-lock seconds (4 bytes little-endian, as the settings reply carries them) and the QR url
 * (the rest of the content).
 */
public class BlueProfile {
    public static final byte FRAME_HEAD = (byte) 0xA5;
    public static final int PACKET_SIZE = 20;
    private static BlueProfile instance = null;

    static {
        // ConstantValue leaves the iris codes unassigned; they follow the 10-step blocks
        // (psd 0x15, card 0x1F, fingerprint 0x29, face 0x33).
        if (ConstantValue.FUNC_GET_IRIS_USER == 0) {
            ConstantValue.FUNC_ADD_IRIS_USER = 0x3D;
            ConstantValue.FUNC_DEL_IRIS_USER = 0x3E;
            ConstantValue.FUNC_GET_IRIS_USER = 0x3F;
            ConstantValue.FUNC_ADD_IRIS_RESULT = 0x40;
            ConstantValue.FUNC_CANCEL_IRIS_REGIST = 0x41;
        }
    }

    public static synchronized BlueProfile getInstance() {
        if (instance == null) {
            instance = new BlueProfile();
        }
        return instance;
    }

    /** Wraps content into a frame and splits it into packets. */
    public List<byte[]> requestData(byte[] content) {
        byte[] frame = frame(content);
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < frame.length; i += PACKET_SIZE) {
            packets.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + PACKET_SIZE)));
        }
        return packets;
    }

    public static byte[] frame(byte[] content) {
        byte[] frame = new byte[content.length + 4];
        frame[0] = FRAME_HEAD;
        frame[1] = (byte) (content.length >> 8);
        frame[2] = (byte) content.length;
        System.arraycopy(content, 0, frame, 3, content.length);
        frame[frame.length - 1] = sum(frame, frame.length - 1);
        return frame;
    }

    static byte sum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i];
        }
        return (byte) sum;
    }

    private static byte[] content(byte func, String token, byte[]... params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(func);
        byte[] t = str(token);
        out.write(t, 0, t.length);
        for (byte[] p : params) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] one(int value) {
        return new byte[]{(byte) value};
    }

    private static byte[] flag(boolean on) {
        return one(on ? 1 : 0);
    }

    private static byte[] u16(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] u32(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] str(String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        b = Arrays.copyOf(b, Math.min(b.length, 255));
        byte[] out = new byte[b.length + 1];
        out[0] = (byte) b.length;
        System.arraycopy(b, 0, out, 1, b.length);
        return out;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** "yyyy.MM.dd HH:mm:ss" to Unix seconds; null or unreadable gives 0. */
    private static long seconds(String time) {
        if (time == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()).parse(time).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    public byte[] contentBindLock(String token, long time) {
        return content(ConstantValue.FUNC_BIND, token, u32(time));
    }

    public byte[] contentSetTime(String token) {
        return content(ConstantValue.FUNC_SYN_TIME, token, u32(now()));
    }

    public byte[] contentUnlock(String token) {
        return content(ConstantValue.FUNC_BT_LOCK_OPT, token, one(0));
    }

    public byte[] contentLock(String token) {
        return content(ConstantValue.FUNC_BT_LOCK_OPT, token, one(1));
    }

    public byte[] contentGetVerion(String token) {
        return content(ConstantValue.FUNC_GET_VERSION, token);
    }

    public byte[] contentRequestTuyaVideoMode(String token) {
        return content(ConstantValue.FUNC_SET_TUYA_WBRU_INTO_VIDEO, token);
    }

    /** mode 1 = AP, as the 0x08 result reports it */
    public byte[] contentRequestTuyaApMode(String token) {
        return content(ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE, token, one(1));
    }

    /** mode 0 = EZ */
    public byte[] contentRequestTuyaEzMode(String token) {
        return content(ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE, token, one(0));
    }

    public byte[] contentSetWifi(String token, String ssid, String password) {
        return content(ConstantValue.FUNC_SET_WIFI, token, str(ssid), str(password));
    }

    public byte[] contentTakePic(String token) {
        return content(ConstantValue.FUNC_TAKE_PIC, token);
    }

    public byte[] contentTakeVideo(String token) {
        return content(ConstantValue.FUNC_TAKE_VIDEO, token);
    }

    /**
     * name · password · start · end; a permanent password has start and end 0. Reply [0] 0 and
     * the new id in 2 bytes; 10 = the lock already holds these digits.
     */
    public byte[] contentAddPsd(String token, String name, String psd, String startTime, String endTime, int isPermanent) {
        boolean permanent = isPermanent == 1;
        return content(ConstantValue.FUNC_ADD_PSD, token, str(name), str(psd),
                u32(permanent ? 0 : seconds(startTime)), u32(permanent ? 0 : seconds(endTime)));
    }

    public byte[] contentDeletePsd(String token, int id) {
        return content(ConstantValue.FUNC_DEL_PSD, token, u16(id));
    }

    public byte[] contentGetPsds(String token, int startId, byte count) {
        return content(ConstantValue.FUNC_GET_PSD, token, u16(startId), one(count));
    }

    public byte[] contentDeleteIc(String token, int id) {
        return content(ConstantValue.FUNC_DEL_CARD, token, u16(id));
    }

    public byte[] contentGetIcs(String token, int startId, byte count) {
        return content(ConstantValue.FUNC_GET_CARD, token, u16(startId), one(count));
    }

    public byte[] contentDeleteFingerPrint(String token, int id) {
        return content(ConstantValue.FUNC_DEL_FINGER_PRINT, token, u16(id));
    }

    public byte[] contentGetfingerPrints(String token, int startId, byte count) {
        return content(ConstantValue.FUNC_GET_FINGER_PRINT, token, u16(startId), one(count));
    }

    public byte[] contentDeleteFaceUser(String token, int id) {
        return content(ConstantValue.FUNC_DEL_FACE_USER, token, u16(id));
    }

    public byte[] contentGetFaceUser(String token, int startId, byte count) {
        return content(ConstantValue.FUNC_GET_FACE_USER, token, u16(startId), one(count));
    }

    public byte[] contentDeleteIrisUser(String token, int id) {
        return content(ConstantValue.FUNC_DEL_IRIS_USER, token, u16(id));
    }

    public byte[] contentGetIrisUser(String token, int startId, byte count) {
        return content(ConstantValue.FUNC_GET_IRIS_USER, token, u16(startId), one(count));
    }

    /** recordType · startId · count */
    public byte[] contentGetRecords(String token, int recordType, int count, int startId) {
        return content(ConstantValue.FUNC_GET_RECORD, token, one(recordType), u16(startId), one(count));
    }

    public byte[] contentDeleteAllRecords(String token, int recordType) {
        return content(ConstantValue.FUNC_CLEAN_RECORD, token, one(recordType));
    }

    public byte[] contentGetLockSettings(String token) {
        return content(ConstantValue.FUNC_SETTINGS_GET_ALL_PARAMS, token);
    }

    public byte[] contentSetPowerSavingMode(String token, boolean on) {
        return content(ConstantValue.FUNC_SET_POWER_SAVING_MODE, token, flag(on));
    }

    public byte[] contentSetPsdMulti(String token, boolean on) {
        return content(ConstantValue.FUNC_SETTINGS_SET_PSD_MULTI, token, flag(on));
    }

    public byte[] contentSetInclinedTongueReleaseLevel(String token, int level) {
        return content(ConstantValue.FUNC_SETTINGS_SET_INCLINED_TONGUE_RELEASE_LEVEL, token, one(level));
    }

    public byte[] contentSetAutoLock(String token, int seconds) {
        return content(ConstantValue.FUNC_SETTINGS_SET_AUTO_LOCK, token,
                new byte[]{(byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)});
    }

    public byte[] contentSetBodySensor(String token, boolean on) {
        return content(ConstantValue.FUNC_SETTINGS_SET_BODY_SENSOR, token, flag(on));
    }

    public byte[] contentSetSoundLevel(String token, int level) {
        return content(ConstantValue.FUNC_SETTINGS_SET_SOUND_LEVEL, token, one(level));
    }

    public byte[] contentSetFace(String token, boolean on) {
        return content(ConstantValue.FUNC_SETTINGS_SET_FACE_STATUS, token, flag(on));
    }

    public byte[] contentSetSeltFiringLock(String token, boolean on) {
        return content(ConstantValue.FUNC_SETTINGS_SET_SELF_FIRING_LOCK, token, flag(on));
    }

    public byte[] contentSetMotorRotationDirection(String token, int direction) {
        return content(ConstantValue.FUNC_SETTINGS_SET_ROTATION_DIRECTION, token, one(direction));
    }

    public byte[] contentSetInclinedTongueResetTime(String token, int time) {
        return content(ConstantValue.FUNC_SETTINGS_SET_INCLINED_TONGUE_RESET_TIME, token, one(time));
    }

    public byte[] contentSetPickStatus(String token, boolean on) {
        return content(ConstantValue.FUNC_SETTINGS_SET_PICK, token, flag(on));
    }

    public byte[] contentSetKeepOpen(String token, byte on) {
        return content(ConstantValue.FUNC_SETTINGS_SET_KEEP_OPEN, token, one(on));
    }

    public byte[] contentSetTouching(String token, byte on) {
        return content(ConstantValue.FUNC_SETTINGS_SET_TOUCHING, token, one(on));
    }

    public byte[] contentGetActiveStatus(String token) {
        return content(ConstantValue.FUNC_GET_ACTIVATION, token);
    }

    public byte[] contentNotificationGwBinding(String token, byte state) {
        return content(ConstantValue.FUNC_SET_NOTIFICATION_BINDING, token, one(state));
    }

    public byte[] contentEnteringNetwork(String token, String qrcodeUrl) {
        return content(ConstantValue.FUNC_SET_ENTERING_NETWORK, token, qrcodeUrl.getBytes(StandardCharsets.UTF_8));
    }

    /** activation code as len · UTF-8; reply [0] 0 = activated */
    public byte[] contentSetActivation(String token, String code) {
        return content(ConstantValue.FUNC_SET_ACTIVATION, token, str(code));
    }

    /** 0 = Chinese, 1 = English */
    public byte[] contentSetLanguage(String token, int language) {
        return content(ConstantValue.FUNC_SETTINGS_SET_LANGUAGE, token, one(language));
    }

    /** ConstantValue.VALUE_MOTOR_LEVEL_0..2 */
    public byte[] contentSetMotorTorque(String token, int level) {
        return content(ConstantValue.FUNC_SETTINGS_SET_MOTOR_TORQUE, token, one(level));
    }

    /** ConstantValue.VALUE_ACTION_AFTER_DOORBELL_PIC / _VIDEO */
    public byte[] contentSetActionAfterDoorbell(String token, int action) {
        return content(ConstantValue.FUNC_SETTINGS_SET_AFTER_DOORBELL, token, one(action));
    }

    /*
     * Enrolment of a card, fingerprint (or finger vein), face or iris: the add command carries the
     * name and is answered at once ([0] 0 = the lock waits for the card / finger / face / eye);
     * the lock then pushes the matching *_RESULT frame ([0] 0 = enrolled, followed by the new id in
     * 2 bytes; 10 = the lock knows that card / finger / face / eye already; for fingerprints 0x10 =
     * one press taken, [1] presses so far, [2] presses needed).
     * The cancel command ends a running enrolment, answered with [0] 0.
     */
    public byte[] contentAddIc(String token, String name) {
        return content(ConstantValue.FUNC_ADD_CARD, token, str(name));
    }

    public byte[] contentCancelAddIc(String token) {
        return content(ConstantValue.FUNC_ADD_CARD_CANCEL, token);
    }

    public byte[] contentAddFingerPrint(String token, String name) {
        return content(ConstantValue.FUNC_ADD_FINGER_PRINT, token, str(name));
    }

    public byte[] contentCancelFpRegist(String token) {
        return content(ConstantValue.FUNC_CANCEL_FP_REGIST, token);
    }

    public byte[] contentAddFaceUser(String token, String name) {
        return content(ConstantValue.FUNC_ADD_FACE_USER, token, str(name));
    }

    public byte[] contentCancelFaceRegist(String token) {
        return content(ConstantValue.FUNC_CANCEL_FACE_REGIST, token);
    }

    public byte[] contentAddIrisUser(String token, String name) {
        return content(ConstantValue.FUNC_ADD_IRIS_USER, token, str(name));
    }

    public byte[] contentCancelIrisRegist(String token) {
        return content(ConstantValue.FUNC_CANCEL_IRIS_REGIST, token);
    }
}
