/*
 * Static helpers that read and write the app's local SQLite tables. Lock credential records live
 * in lock_data, keyed by lock address and a numeric type, and per-lock operation logs live in
 * opt_msg_data. Notification messages go in msg_data, and saved media in media_data and
 * tuya_media_files. Nothing is cached between calls: each call fetches the database through
 * getDatabase, runs one or a few statements and closes any cursor it opened. The add methods for
 * opt_msg_data and msg_data trim the oldest row once the table holds its configured maximum, and
 * addOptMsg and addMedia query for an existing row before they write.
 */
package rollup.wifiblelockapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.FaceBean;
import rollup.wifiblelockapp.bean.FingerPrintBean;
import rollup.wifiblelockapp.bean.IcBean;
import rollup.wifiblelockapp.bean.IrisBean;
import rollup.wifiblelockapp.bean.MediaBean;
import rollup.wifiblelockapp.bean.MsgBean;
import rollup.wifiblelockapp.bean.OptMsgBean;
import rollup.wifiblelockapp.bean.PsdBean;
import rollup.wifiblelockapp.bean.TuyaMediaBean;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.utils.MyLog;

/**
 * All members are static, so callers pass a Context into every call instead of keeping an
 * instance.
 */
public class DBUtils {

    /**
     * Every method here gets its database through this one path, and it hands DBHelper the
     * application context rather than the caller's, so no Activity context is passed on.
     */
    private static SQLiteDatabase getDatabase(Context context) {
        return DBHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
    }

    /**
     * Each credential kind is stored in the same lock_data table under its own type code: 1 for
     * passwords here, 2 for IC cards, 3 for fingerprints, 4 for faces and 5 for iris. The delete
     * and name-check methods below hard-code the same numbers, so a code changed in one place must
     * change in all of them.
     */
    public static void addLockInfo(Context context, String addr, PsdBean bean) {
        SQLiteDatabase db = getDatabase(context);
        ContentValues values = new ContentValues();
        values.put("addr", addr);
        values.put("device_id", bean.getId());
        values.put("type", 1);
        values.put("name", bean.getName());
        // The permanence flag and the validity window are stored side by side, so a reader must
        // check forever before relying on start_time and end_time.
        values.put("forever", bean.getIsPermanent());
        values.put("start_time", bean.getStartTime());
        values.put("end_time", bean.getEndTime());
        db.insert("lock_data", null, values);
    }

    public static void addLockInfo(Context context, String addr, IcBean bean) {
        SQLiteDatabase db = getDatabase(context);
        ContentValues values = new ContentValues();
        values.put("addr", addr);
        values.put("device_id", bean.getId());
        values.put("type", 2);
        values.put("name", bean.getName());
        values.put("forever", bean.getIsPermanent());
        values.put("start_time", bean.getStartTime());
        values.put("end_time", bean.getEndTime());
        db.insert("lock_data", null, values);
    }

    public static void addLockInfo(Context context, String addr, FingerPrintBean bean) {
        SQLiteDatabase db = getDatabase(context);
        ContentValues values = new ContentValues();
        values.put("addr", addr);
        values.put("device_id", bean.getId());
        values.put("type", 3);
        values.put("name", bean.getName());
        values.put("forever", bean.getIsPermanent());
        values.put("start_time", bean.getStartTime());
        values.put("end_time", bean.getEndTime());
        db.insert("lock_data", null, values);
    }

    public static void addLockInfo(Context context, String addr, FaceBean bean) {
        SQLiteDatabase db = getDatabase(context);
        ContentValues values = new ContentValues();
        values.put("addr", addr);
        values.put("device_id", bean.getId());
        values.put("type", 4);
        values.put("name", bean.getName());
        values.put("forever", bean.getIsPermanent());
        values.put("start_time", bean.getStartTime());
        values.put("end_time", bean.getEndTime());
        db.insert("lock_data", null, values);
    }

    public static void addLockInfo(Context context, String addr, IrisBean bean) {
        SQLiteDatabase db = getDatabase(context);
        ContentValues values = new ContentValues();
        values.put("addr", addr);
        values.put("device_id", bean.getId());
        values.put("type", 5);
        values.put("name", bean.getName());
        values.put("forever", bean.getIsPermanent());
        values.put("start_time", bean.getStartTime());
        values.put("end_time", bean.getEndTime());
        db.insert("lock_data", null, values);
    }

    /**
     * The where clause matches device_id, type and addr together. A password delete therefore
     * never removes an IC, fingerprint, face or iris row, or another lock's row, that has the same
     * device_id.
     */
    public static void deleteLockPsdInfo(Context context,String addr,int deviceId){
        SQLiteDatabase db = getDatabase(context);
        db.delete("lock_data", "device_id=? and type=? and addr=?", new String[]{deviceId + "", 1 + "", addr});
    }

    /**
     * Removes every password row of one lock, for example when its password list is reloaded or
     * cleared, while leaving the other credential types of that lock in place.
     */
    public static void deleteAllLockPsdInfo(Context context, String addr) {
        SQLiteDatabase db = getDatabase(context);
        db.delete("lock_data", "type=? and addr=?", new String[]{1 + "", addr});
    }

    /**
     * Same as the password delete but with type code 2, so only IC card rows of this lock match.
     */
    public static void deleteLockIcInfo(Context context,String addr,int deviceId){
        SQLiteDatabase db = getDatabase(context);
        db.delete("lock_data", "device_id=? and type=? and addr=?", new String[]{deviceId + "", 2 + "", addr});
    }

    public static void deleteAllLockIcInfo(Context context, String addr) {
        SQLiteDatabase db = getDatabase(context);
        db.delete("lock_data", "type=? and addr=?", new String[]{2 + "", addr});
    }

    /**
     * Type code 3 limits the match to fingerprint rows.
     */
    public static void deleteLockFpInfo(Context context,String addr,int deviceId){
        SQLiteDatabase db = getDatabase(context);
        db.delete("lock_data", "device_id=? and type=? and addr=?", new String[]{deviceId + "", 3 + "", addr});
    }

    public static void deleteAllLockFpInfo(Context context, String addr) {
        SQLiteDatabase db = getDatabase(context);
        db.delete("lock_data", "type=? and addr=?", new String[]{3 + "", addr});
    }

    /**
     * Type code 4 limits the match to face rows.
     */
    public static void deleteLockFaceInfo(Context context,String addr,int deviceId){
        SQLiteDatabase db = getDatabase(context);
        db.delete("lock_data", "device_id=? and type=? and addr=?", new String[]{deviceId + "", 4 + "", addr});
    }

    public static void deleteAllLockFaceInfo(Context context, String addr) {
        SQLiteDatabase db = getDatabase(context);
        db.delete("lock_data", "type=? and addr=?", new String[]{4 + "", addr});
    }

    /**
     * Type code 5 limits the match to iris rows.
     */
    public static void deleteLockIrisInfo(Context context,String addr,int deviceId){
        SQLiteDatabase db = getDatabase(context);
        db.delete("lock_data", "device_id=? and type=? and addr=?", new String[]{deviceId + "", 5 + "", addr});
    }

    public static void deleteAllLockIrisInfo(Context context, String addr) {
        SQLiteDatabase db = getDatabase(context);
        db.delete("lock_data", "type=? and addr=?", new String[]{5 + "", addr});
    }

    /**
     * Name checks are scoped to one lock and one credential type. The same name may exist as a
     * password on one lock and as a card on another without this returning true. A null cursor or
     * an empty result both give false.
     */
    public static boolean isPsdExistName(Context context, String addr ,String name) {
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.query("lock_data", null, "name=? and type=1 and addr=?", new String[]{name, addr}, null, null, null);
        boolean exist = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    /**
     * Same lookup as isPsdExistName, restricted to IC card rows (type 2).
     */
    public static boolean isIcExistName(Context context, String addr , String name) {
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.query("lock_data", null, "name=? and type=2 and addr=?", new String[]{name, addr}, null, null, null);
        boolean exist = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    /**
     * Same lookup, restricted to fingerprint rows (type 3).
     */
    public static boolean isFpExistName(Context context, String addr , String name) {
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.query("lock_data", null, "name=? and type=3 and addr=?", new String[]{name,addr}, null, null, null);
        boolean exist = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    /**
     * Same lookup, restricted to face rows (type 4).
     */
    public static boolean isFaceExistName(Context context, String addr , String name) {
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.query("lock_data", null, "name=? and type=4 and addr=?", new String[]{name, addr}, null, null, null);
        boolean exist = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    /**
     * Same lookup, restricted to iris rows (type 5).
     */
    public static boolean isIrisExistName(Context context, String addr , String name) {
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.query("lock_data", null, "name=? and type=5 and addr=?", new String[]{name, addr}, null, null, null);
        boolean exist = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    /**
     * Treats an operation log entry as a duplicate only when address, content, time and user all
     * match exactly. Two entries that differ in any of these count as different.
     */
    private static boolean checkMsg(Context context,String addr,OptMsgBean bean) {
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.query("opt_msg_data", null,
                "addr=? and content=? and time=? and user=?",
                new String[]{addr,bean.content,bean.time,bean.user}, null, null, null);
        boolean exist = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    /**
     * A duplicate found by checkMsg returns before any trimming or insert, so replaying the same
     * log entries leaves the table unchanged.
     */
    public static void addOptMsg(Context context, String addr, OptMsgBean msg) {
        if (checkMsg(context,addr,msg)) {
            return;
        }
        SQLiteDatabase db = getDatabase(context);
        // Rows come back newest first, so moveToLast lands on the row with the smallest time
        // value. Times are compared as stored, so this is the oldest only if the stored format
        // sorts in time order.
        Cursor cursor = db.query("opt_msg_data", null,
                "addr=?", new String[]{addr}, null, null, "time desc");
        if (cursor != null){
            int size = cursor.getCount();
            // At 50 records, the oldest one for this lock is dropped
            if (cursor.moveToLast()) {
                // The oldest time is read before the size check, but it is used only when the lock
                // already holds the maximum number of entries.
                String time = cursor.getString(cursor.getColumnIndex("time"));
                if (size >= ConstantValue.MAX_NUMBER_OPT_MSG) {
                    // The delete matches on address and time, not on a row id, so every entry of
                    // this lock that shares that oldest time is removed together. A full table of
                    // 50 with two entries at the oldest time drops to 48 before the insert.
                    db.delete("opt_msg_data", "addr=? and time=?", new String[]{addr, time});
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The insert runs after the cursor is closed, and it runs whether or not a row was
        // trimmed.
        ContentValues values = new ContentValues();
        values.put("content", msg.content);
        values.put("time", msg.time);
        values.put("user", msg.user);
        values.put("addr", addr);
        values.put("type", msg.type);
        db.insert("opt_msg_data", null, values);
    }

    /**
     * Returns the lock's log entries newest first, using the same time ordering that addOptMsg
     * relies on for trimming. An address with no entries gives an empty list, never null.
     */
    public static ArrayList<OptMsgBean> getAllOptMsg(Context context, String addr) {
        ArrayList<OptMsgBean> beans = new ArrayList<>();
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.query("opt_msg_data", null, "addr=?",
                new String[]{addr}, null, null, "time desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                OptMsgBean optMsg = new OptMsgBean();
                optMsg.content = cursor.getString(cursor.getColumnIndex("content"));
                optMsg.user = cursor.getString(cursor.getColumnIndex("user"));
                optMsg.time = cursor.getString(cursor.getColumnIndex("time"));
                optMsg.type = cursor.getInt(cursor.getColumnIndex("type"));
                beans.add(optMsg);
            }
            cursor.close();
        }
        return beans;
    }

    /**
     * Unlike addOptMsg, the limit here applies to the whole msg_data table across all devices, and
     * there is no duplicate check before the insert.
     */
    public static void addMsg(Context context, MsgBean msg) {
        SQLiteDatabase db = getDatabase(context);
        // Ordering by _id descending puts the lowest id, which is the earliest insert, at the last
        // position for moveToLast.
        Cursor cursor = db.query("msg_data", null, null, null, null, null, "_id desc");
        if (cursor != null){
            int size = cursor.getCount();
            // At 500 records, the oldest one is dropped
            if (cursor.moveToLast()) {
                String index = cursor.getString(cursor.getColumnIndex("_id"));
                if (size >= ConstantValue.MAX_NUMBER_MSG) {
                    // Only one row is removed per call. If the table already holds more rows than
                    // the limit, it stays over the limit and shrinks by one for each new insert.
                    db.delete("msg_data", "_id = ?", new String[]{index});
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("content", msg.content);
        values.put("time", msg.time);
        values.put("date", msg.date);
        values.put("dev_name", msg.devName);
        values.put("type", msg.type);
        values.put("user", msg.user);
        values.put("dev_id", msg.devId);
        values.put("dev_sn", msg.devSn);
        values.put("unread", msg.unread);
        db.insert("msg_data", null, values);
    }

    /**
     * Matches on dev_sn and asks for no ordering, so callers that need a sequence must sort the
     * list themselves. Unlike getAllMsg, a null or empty key is passed straight to the query.
     */
    public static ArrayList<MsgBean> getMsg(Context context, String key) {
        ArrayList<MsgBean> beans = new ArrayList<>();
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.query("msg_data", null, "dev_sn=?",
                new String[]{key}, null, null, null,null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MsgBean msg = new MsgBean();
                msg.content = cursor.getString(cursor.getColumnIndex("content"));
                msg.date = cursor.getString(cursor.getColumnIndex("date"));
                msg.time = cursor.getString(cursor.getColumnIndex("time"));
                msg.devName = cursor.getString(cursor.getColumnIndex("dev_name"));
                msg.type = cursor.getInt(cursor.getColumnIndex("type"));
                msg.unread = cursor.getInt(cursor.getColumnIndex("unread"));
                msg.user = cursor.getString(cursor.getColumnIndex("user"));
                msg.devId = cursor.getString(cursor.getColumnIndex("dev_id"));
                msg.devSn = cursor.getString(cursor.getColumnIndex("dev_sn"));
                beans.add(msg);
            }
            cursor.close();
        }
        return beans;
    }

    /**
     * Returns messages for one device serial, newest insert first. A null or empty sn skips the
     * query, so the cursor stays null and an empty list is returned. The cursor is logged before
     * that check, so the null case also shows in the log.
     */
    public static ArrayList<MsgBean> getAllMsg(Context context, String sn,String sess) {
        ArrayList<MsgBean> beans = new ArrayList<>();
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        if (sn != null && sn.length() > 0) {
            cursor = db.query("msg_data", null, "dev_sn=?",
                    new String[]{sn}, null, null, "_id desc");
        }
        MyLog.i("MsgActivity","cursor = " + cursor);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MsgBean msg = new MsgBean();
                msg.content = cursor.getString(cursor.getColumnIndex("content"));
                msg.date = cursor.getString(cursor.getColumnIndex("date"));
                msg.time = cursor.getString(cursor.getColumnIndex("time"));
                msg.devName = cursor.getString(cursor.getColumnIndex("dev_name"));
                msg.type = cursor.getInt(cursor.getColumnIndex("type"));
                msg.user = cursor.getString(cursor.getColumnIndex("user"));
                msg.devId = cursor.getString(cursor.getColumnIndex("dev_id"));
                msg.devSn = cursor.getString(cursor.getColumnIndex("dev_sn"));
                msg.unread = cursor.getInt(cursor.getColumnIndex("unread"));
                beans.add(msg);
            }
            cursor.close();
        }

        return beans;
    }

    /**
     * Clears msg_data for every device at once.
     */
    public static void deletAllMsg(Context context) {
        SQLiteDatabase db = getDatabase(context);
        db.delete("msg_data", null, null);
    }

    /**
     * Deletes by the bean's dev_sn alone, so every message from that device is removed, not only
     * the one passed in.
     */
    public static void deleteMsgRecord(Context context, MsgBean msg){
        SQLiteDatabase db = getDatabase(context);
        db.delete("msg_data", "dev_sn=?", new String[]{msg.devSn});
    }

    /**
     * Uses path as the identity of a media row. The values are built first, then an existing path
     * is updated in place and a new path is inserted, so saving the same file twice keeps one row.
     */
    public static void addMedia(Context context, MediaBean bean) {
        SQLiteDatabase db = getDatabase(context);
        ContentValues values = new ContentValues();
        values.put("dev_name", bean.devName);
        values.put("date", bean.date);
        values.put("time", bean.time);
        values.put("path", bean.path);
        values.put("is_video", bean.isVideo);
        values.put("user_id", bean.userId);
        if (isExistMeidaPath(context,bean)) {
            db.update("media_data", values, "path=?", new String[]{bean.path});
        } else {
            db.insert("media_data", null, values);
        }
    }

    /**
     * Only the unread column is written, and the match is on dev_sn. Every message of that device
     * gets the bean's unread value.
     */
    public static void updateMsg(Context context, MsgBean bean){
        SQLiteDatabase db = getDatabase(context);
        ContentValues values = new ContentValues();
        values.put("unread", bean.unread);
        db.update("msg_data", values, "dev_sn=?", new String[]{bean.devSn});
    }

    /**
     * SQL filters only by device name, or takes all rows when the name is null or empty, ordered
     * by date and then time, newest first. The user and photo/video checks run in Java on each
     * row.
     */
    public static ArrayList<MediaBean> getMedias(Context context, String name, boolean isVideo, int userId) {
        ArrayList<MediaBean> beans = new ArrayList<>();
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        if (name != null && name.length() != 0) {
            cursor = db.query("media_data", null, "dev_name=?", new String[]{name}, null, null, "date desc, time desc");
        } else {
            cursor = db.query("media_data", null, null, null, null, null, "date desc, time desc");
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MediaBean bean = new MediaBean();
                bean.devName = cursor.getString(cursor.getColumnIndex("dev_name"));
                bean.date = cursor.getString(cursor.getColumnIndex("date"));
                bean.time = cursor.getString(cursor.getColumnIndex("time"));
                bean.path = cursor.getString(cursor.getColumnIndex("path"));
                bean.isVideo = cursor.getInt(cursor.getColumnIndex("is_video"));
                bean.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                // For example, a call with userId 3 and isVideo true keeps only rows whose user_id
                // is 3 and is_video is 1. Rows with is_video values other than 0 or 1 are never
                // returned.
                if (userId == bean.userId) {
                    if (isVideo) {
                        if (bean.isVideo == 1) {
                            beans.add(bean);
                        }
                    } else {
                        if (bean.isVideo == 0) {
                            beans.add(bean);
                        }
                    }
                }
            }
            cursor.close();
        }
        return beans;
    }

    /**
     * Checks by path only. Appending an empty string turns a null path into the text "null" before
     * it is bound.
     */
    public static boolean isExistMeidaPath(Context context,MediaBean bean) {
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.query("media_data", null, "path=?", new String[]{bean.path + ""}, null, null, null);
        boolean exist = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    /**
     * Checks by date, time and photo/video flag, ignoring path and device name. Two different
     * files captured at the same moment count as the same media.
     */
    public static boolean isExistMedia(Context context, MediaBean bean) {
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.query("media_data", null, "date=? and time=? and is_video=?", new String[]{bean.date, bean.time, bean.isVideo + ""}, null, null, null);
        boolean exist = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    /**
     * Removes the row only; this method does not touch the file at that path.
     */
    public static void deleteMedia(Context context, MediaBean media) {
        SQLiteDatabase db = getDatabase(context);
        db.delete("media_data", "path=?", new String[]{media.path});
    }

    /**
     * Clears media_data for all devices and users.
     */
    public static void deleteMediaAll(Context context) {
        SQLiteDatabase db = getDatabase(context);
        db.delete("media_data", null, null);
    }

    /**
     * Inserts without a duplicate check, so adding the same file path twice leaves two rows that
     * getTuyaMedias will both return.
     */
    public static void addTuyaMedia(Context context, TuyaMediaBean bean) {
        SQLiteDatabase db = getDatabase(context);
        ContentValues values = new ContentValues();
        values.put("tuya_dev_id",bean.tuyaDevId);
        values.put("tuya_file_path",bean.path);
        values.put("tuya_file_type",bean.type);
        values.put("tuya_ts",bean.ts);
        values.put("dev_sn",bean.sn);
        db.insert("tuya_media_files", null, values);
    }

    /**
     * The devId argument is compared against the dev_sn column, the same value addTuyaMedia stores
     * from bean.sn, not against tuya_dev_id. Results are sorted by file path in descending text
     * order.
     */
    public static ArrayList<TuyaMediaBean> getTuyaMedias(Context context, String devId) {
        ArrayList<TuyaMediaBean> beans = new ArrayList<>();
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.query("tuya_media_files", null, "dev_sn=?",
                new String[]{devId}, null, null, "tuya_file_path desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                TuyaMediaBean bean = new TuyaMediaBean();
                bean.tuyaDevId = cursor.getString(cursor.getColumnIndex("tuya_dev_id"));
                bean.path = cursor.getString(cursor.getColumnIndex("tuya_file_path"));
                bean.type = cursor.getInt(cursor.getColumnIndex("tuya_file_type"));
                bean.ts = cursor.getLong(cursor.getColumnIndex("tuya_ts"));
                bean.sn = cursor.getString(cursor.getColumnIndex("dev_sn"));
                beans.add(bean);
            }
            cursor.close();
        }
        return beans;
    }

    /**
     * Deletes by file path alone, so duplicate rows for that path are all removed together.
     */
    public static void deletTuyaMedia(Context context, TuyaMediaBean bean) {
        SQLiteDatabase db = getDatabase(context);
        db.delete("tuya_media_files", "tuya_file_path=?", new String[]{bean.path});
    }
}
