/*
 * Defines the app's local SQLite schema: five tables for lock records, operation messages, device
 * messages, media entries and per-device media files, with their column names exposed as public
 * constants for the code that queries them. SQLiteOpenHelper opens the file lazily and calls
 * onCreate on a fresh install or onUpgrade when the stored version is below VERSION. getInstance
 * hands out one shared helper, so every caller works on the same open database.
 */
package rollup.wifiblelockapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import rollup.wifiblelockapp.utils.MyLog;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "wifi_ble_lock.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file, so any
	 * schema change needs a bump here plus a matching branch in onUpgrade.
	 */
	private static final int VERSION = 10;

	public static final String TABLE_LOCK_DATA = "lock_data";
	public static final String COLUMN_LD_ID = "device_id";
	public static final String COLUMN_LD_TYPE = "type";
	public static final String COLUMN_LD_NAME = "name";
	public static final String COLUNM_LD_FOREVER = "forever";
	public static final String COLUMN_LD_START_TIME = "start_time";
	public static final String COLUMN_LD_END_TIME = "end_time";
	public static final String COLUMN_LD_ADDR = "addr";

	public static final String TABLE_OPT_MSG = "opt_msg_data";
	/**
	 * The constant name and the stored column name differ, so queries on this table must use the
	 * constant rather than a literal.
	 */
	public static final String COLUMN_OPT_MSG_LOCK_NAME = "addr";
	public static final String COLUMN_OPT_MSG_TYPE = "type";
	public static final String COLUMN_OPT_MSG_USER = "user";
	public static final String COLUMN_OPT_MSG_TIME = "time";
	public static final String COLUMN_OPT_MSG_CONTENT = "content";

	public static final String TABLE_MSG = "msg_data";
	public static final String COLUMN_MSG_DEV_ID = "dev_id";
	public static final String COLUMN_MSG_DEV_NAME = "dev_name";
	public static final String COLUMN_MSG_DEV_SN = "dev_sn";
	public static final String COLUMN_MSG_DATE = "date";
	public static final String COLUMN_MSG_TIME = "time";
	public static final String COLUMN_MSG_TYPE = "type";
	public static final String COLUMN_MSG_USER = "user";
	public static final String COLUMN_MSG_CONTENT = "content";
	public static final String COLUMN_MSG_UNREAD = "unread";

	public static final String TABLE_MEDIA = "media_data";
	public static final String COLUMN_MEDIA_DATE = "date";
	public static final String COLUMN_MEDIA_TIME = "time";
	public static final String COLUMN_MEDIA_DEV_NAME = "dev_name";
	public static final String COLUMN_MEDIA_PAHT = "path";
	public static final String COLUMN_MEDIA_TYPE = "is_video";
	public static final String COLUMN_MEDIA_USER_ID = "user_id";

	public static final String TABLE_TUYA_MEDIA = "tuya_media_files";
	public static final String COLUMN_TUYA_MEDIA_FILES_DEV_ID = "tuya_dev_id";
	public static final String COLUMN_TUYA_MEDIA_FILES_PATH = "tuya_file_path";
	public static final String COLUMN_TUYA_MEDIA_FILES_TYPE = "tuya_file_type";
	public static final String COLUMN_TUYA_MEDIA_FILES_TS = "tuya_ts";
	public static final String COLUMN_TUYA_MEDIA_FILES_SN = "dev_sn";

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static DBHelper mInstance;

	/**
	 * The null argument selects the default cursor factory, and the constructor does not open the
	 * file; that happens on the first getReadableDatabase or getWritableDatabase call, which is
	 * also when onCreate or onUpgrade runs.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when no database file exists yet, and builds all five tables at the VERSION 10
		// layout, so onUpgrade is skipped for fresh installs. Each table gets an autoincrement _id
		// as its first column.
		String sql = "create table "+ TABLE_LOCK_DATA+"(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ COLUMN_LD_ID + " INTEGER , "
				+ COLUMN_LD_TYPE + " INTEGER , "
				+ COLUMN_LD_NAME + " varchar(64) , "
				+ COLUNM_LD_FOREVER + " INTEGER , "
				+ COLUMN_LD_START_TIME + " varchar(64) , "
				+ COLUMN_LD_END_TIME + " varchar(64) , "
				+ COLUMN_LD_ADDR + " varchar(64))";
		db.execSQL(sql);

		sql = "create table "+ TABLE_OPT_MSG+"(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ COLUMN_OPT_MSG_LOCK_NAME + " varchar(64) , "
				+ COLUMN_OPT_MSG_CONTENT + " varchar(64) , "
				+ COLUMN_OPT_MSG_USER + " varchar(64) , "
				+ COLUMN_OPT_MSG_TIME + " varchar(64) , "
				+ COLUMN_OPT_MSG_TYPE + " INTEGER )";
		db.execSQL(sql);

		// Column order matters: the copy in onUpgrade inserts positionally as _id, dev_name,
		// content, date, time, type, user, dev_id, dev_sn, unread, so a reorder here must be
		// mirrored there.
		sql = "create table "+ TABLE_MSG+"(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ COLUMN_MSG_DEV_NAME + " varchar(64) , "
				+ COLUMN_MSG_CONTENT + " varchar(64) , "
				+ COLUMN_MSG_DATE + " varchar(64) , "
				+ COLUMN_MSG_TIME + " varchar(64) ,"
				+ COLUMN_MSG_TYPE + " INTEGER ,"
				+ COLUMN_MSG_USER + " varchar(64) ,"
				+ COLUMN_MSG_DEV_ID + " varchar(64) ,"
				+ COLUMN_MSG_DEV_SN + " varchar(64) ,"
				+ COLUMN_MSG_UNREAD + " INTEGER )";
		db.execSQL(sql);

		sql = "create table "+ TABLE_MEDIA+"(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ COLUMN_MEDIA_DEV_NAME + " varchar(64) , "
				+ COLUMN_MEDIA_DATE + " varchar(64) , "
				+ COLUMN_MEDIA_TIME + " varchar(64) , "
				+ COLUMN_MEDIA_PAHT + " varchar(256) , "
				+ COLUMN_MEDIA_TYPE + " INTEGER , "
				+ COLUMN_MEDIA_USER_ID + " INTEGER )";
		db.execSQL(sql);

		// Positional order _id, tuya_dev_id, tuya_file_path, tuya_file_type, dev_sn, tuya_ts must
		// match the select list in the version 10 upgrade.
		sql = "create table "+ TABLE_TUYA_MEDIA+"(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ COLUMN_TUYA_MEDIA_FILES_DEV_ID + " varchar(64) , "
				+ COLUMN_TUYA_MEDIA_FILES_PATH + " varchar(64) , "
				+ COLUMN_TUYA_MEDIA_FILES_TYPE + " INTEGER , "
				+ COLUMN_TUYA_MEDIA_FILES_SN + " varchar(64) ,"
				+ COLUMN_TUYA_MEDIA_FILES_TS + " INTEGER )";
		db.execSQL(sql);

	}

	/**
	 * Only the first matching msg_data branch runs on each upgrade, so an upgrade from below 8
	 * rebuilds msg_data without copying; tuya_media_files is rebuilt on any upgrade from below 10.
	 * SQLiteOpenHelper runs this inside a
	 * transaction, so a failed step rolls back the rename and the copy together.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// From version 7, for example, msg_data is recreated empty and any stored messages are
		// lost. Control then also reaches the tuya_media_files step, because 7 is below 10.
		if (oldVersion<8) {
			db.execSQL("drop table " + TABLE_MSG);
			String sql = "create table "+ TABLE_MSG+"(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
					+ COLUMN_MSG_DEV_NAME + " varchar(64) , "
					+ COLUMN_MSG_CONTENT + " varchar(64) , "
					+ COLUMN_MSG_DATE + " varchar(64) , "
					+ COLUMN_MSG_TIME + " varchar(64) ,"
					+ COLUMN_MSG_TYPE + " INTEGER ,"
					+ COLUMN_MSG_USER + " varchar(64) ,"
					+ COLUMN_MSG_DEV_ID + " varchar(64) ,"
					+ COLUMN_MSG_DEV_SN + " varchar(64) ,"
					+ COLUMN_MSG_UNREAD + " INTEGER )";
			db.execSQL(sql);
			MyLog.i("TABLE_MSG", "进入onUpgrade方法，删除TABLE_MSG，创建新表");
		}else if (oldVersion<9){
			// Renaming first frees the msg_data name so the new table can be created under it
			// before the rows are copied back.
			db.execSQL(" alter table "+ TABLE_MSG +" rename to  t_tmpe_msg");
			String sql = "create table "+ TABLE_MSG+"(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
					+ COLUMN_MSG_DEV_NAME + " varchar(64) , "
					+ COLUMN_MSG_CONTENT + " varchar(64) , "
					+ COLUMN_MSG_DATE + " varchar(64) , "
					+ COLUMN_MSG_TIME + " varchar(64) ,"
					+ COLUMN_MSG_TYPE + " INTEGER ,"
					+ COLUMN_MSG_USER + " varchar(64) ,"
					+ COLUMN_MSG_DEV_ID + " varchar(64) ,"
					+ COLUMN_MSG_DEV_SN + " varchar(64) ,"
					+ COLUMN_MSG_UNREAD + " INTEGER )";
			db.execSQL(sql);
			// The old table must already have the columns named here. Each copied row gets a
			// single-space text value in unread, and _id is copied so existing row ids survive.
			db.execSQL("insert into "+ TABLE_MSG +" select  _id ," + "dev_name,content,date,time,type,user,dev_id,dev_sn,' ' from  t_tmpe_msg ");
			db.execSQL("drop table t_tmpe_msg");
			MyLog.i("TABLE_MSG", "进入onUpgrade方法，删除t_tmpe_msg，创建新表");
		}
		// This is independent of the msg_data branches. From version 9 only this block runs, while
		// from version 8 both the rename-and-copy of msg_data and this block run.
		if (oldVersion<10){
			// The old table must already have tuya_dev_id, tuya_file_path, tuya_file_type and
			// tuya_ts, or the later insert fails.
			db.execSQL(" alter table "+ TABLE_TUYA_MEDIA +" rename to  t_tmpe_media");
			String sql = "create table "+ TABLE_TUYA_MEDIA+"(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
					+ COLUMN_TUYA_MEDIA_FILES_DEV_ID + " varchar(64) , "
					+ COLUMN_TUYA_MEDIA_FILES_PATH + " varchar(64) , "
					+ COLUMN_TUYA_MEDIA_FILES_TYPE + " INTEGER , "
					+ COLUMN_TUYA_MEDIA_FILES_SN + " varchar(64) ,"
					+ COLUMN_TUYA_MEDIA_FILES_TS + " INTEGER )";
			db.execSQL(sql);
			// new dev_sn column sits before tuya_ts, so the blank value goes there
			db.execSQL("insert into "+ TABLE_TUYA_MEDIA +" select  _id ," + "tuya_dev_id,tuya_file_path,tuya_file_type,' ',tuya_ts from  t_tmpe_media ");
			// Drops the renamed copy only after its rows are in the new table, so the data is
			// never held in neither table.
			db.execSQL("drop table t_tmpe_media");
			MyLog.i("TABLE_TUYA_MEDIA", "进入onUpgrade方法，t_tmpe_media，创建新表");
		}
	}

	/**
	 * Being synchronized keeps two threads from both seeing null and building separate helpers.
	 * Only the first caller's context is used, and later arguments are ignored.
	 */
	public synchronized static DBHelper getInstance(Context context) {
		if (mInstance == null)
			mInstance = new DBHelper(context);

		return mInstance;
	}

}
