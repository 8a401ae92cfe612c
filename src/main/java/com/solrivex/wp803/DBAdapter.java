/*
 * Stores per-day activity and sleep records and per-user shebei rows in one SQLite database.
 * Callers must call open() first, since db stays null until then. Record writes flatten 720-slot
 * int arrays into comma-separated text, and getDateRecord parses that text back into a Record
 * along with derived distance and calories. Day rows are matched by comparing datetime() of the
 * stored and given dates; shebei rows are matched on mem_userid plus the SB_KEY_deve column.
 */
package com.solrivex.wp803;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.velsaro.app.api.Doc;

public class DBAdapter {
	public static final String SB_KEY_ID = "_id";
	public static final String SB_KEY_name = "name";
	/**
	 * Unlike the other keys, this column is literally named SB_KEY_deve; onCreate runs only on a
	 * new database, so changing the string renames the column there but not in existing files.
	 */
	public static final String SB_KEY_deve = "SB_KEY_deve";
	public static final String SB_KEY_mem_userid = "mem_userid";
	public static final String SB_KEY_add_userid = "add_userid";
	public static final String SB_sb_addtime = "addtime";
	public static final String SB_sys_type = "sys_type";
	public static final String SB_is_update = "is_update";
	public static final String SB_update_nz = "update_nz";
	public static final String SB_update_yy = "update_yy";
	public static final String SB_update_pl = "update_pl";
	public static final String SB_shengao = "shengao";
	public static final String SB_tizhong = "tizhong";
	public static final String SB_bufu = "bufu";
	public static final String SB_mubiao = "mubiao";

	public static final String WALK_KEY_ID = "_id";
	public static final String WALK_KEY_DAYTIME = "_daytime";
	public static final String WALK_KEY_WEIGHT = "weight";
	public static final String WALK_KEY_STRIDE = "stride";
	public static final String WALK_KEY_TARGET = "target";
	public static final String WALK_KEY_STEPS = "steps";
	public static final String WALK_KEY_Update = "isupdate";

	public static final String WALK_KEY_2MINLIST = "min2list";
	public static final String WALK_KEY_2MINLISTSLEEP = "min2listsleep";

	public static final String WALK_KEY_SLEEPTOTAL = "sleeptotal";
	public static final String WALK_KEY_SLEEP0 = "sleep0";
	public static final String WALK_KEY_SLEEP1 = "sleep1";
	public static final String WALK_KEY_SLEEP2 = "sleep2";
	public static final String WALK_KEY_SLEEP3 = "sleep3";

	private static final String DATABASE_NAME = "dbdb";
	/**
	 * Raising this runs onUpgrade, which drops both tables and all their rows before recreating
	 * them.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String WALK_DATABASE_TABLE = "wp808_table";
	private static final String SB_DATABASE_TABLE = "shebei_table";

	/**
	 * The 2-minute list column holds 1440 comma-separated integers, a type and a step count for
	 * each of 720 slots, and the sleep list holds 720; SQLite accepts the DATATIME type name and
	 * gives it NUMERIC affinity, so yyyy-MM-dd strings stay as text.
	 */
	private static final String WALK_DATABASE_CREATE = "create table "
			+ WALK_DATABASE_TABLE + " (" + WALK_KEY_ID
			+ " integer primary key autoincrement, " + WALK_KEY_DAYTIME
			+ " DATATIME, " + WALK_KEY_WEIGHT + " integer, " + WALK_KEY_TARGET
			+ " integer, " + WALK_KEY_STRIDE + " integer, " + WALK_KEY_STEPS
			+ " integer, " + WALK_KEY_2MINLIST + " TEXT, "
			+ WALK_KEY_2MINLISTSLEEP + " TEXT, " + WALK_KEY_SLEEPTOTAL
			+ " integer, " + WALK_KEY_Update + " integer, " + WALK_KEY_SLEEP0
			+ " integer, " + WALK_KEY_SLEEP1 + " integer, " + WALK_KEY_SLEEP2
			+ " integer, " + WALK_KEY_SLEEP3 + " integer);";

	/**
	 * No unique constraint covers mem_userid with SB_KEY_deve, so repeated inserts create
	 * duplicate pairs; Getshebei reads only the one with the highest _id.
	 */
	private static final String SB_DATABASE_CREATE = "create table "
			+ SB_DATABASE_TABLE + " (_id integer primary key autoincrement, "
			+ SB_KEY_name + " TEXT, " + SB_KEY_deve + " TEXT, "
			+ SB_KEY_mem_userid + " integer, " + SB_KEY_add_userid
			+ " integer, " + SB_sb_addtime + " DATATIME, " + SB_sys_type
			+ " TEXT, " + SB_is_update + " integer, " + SB_update_nz + " TEXT, "
			+ SB_update_yy + " TEXT, " + SB_update_pl + " TEXT, " + SB_shengao
			+ " integer, " + SB_tizhong + " integer, " + SB_bufu
			+ " integer, " + SB_mubiao + " integer);";

	private final Context context;

	/**
	 * Assigned only by open(); every query method dereferences db, so calling one before open()
	 * throws NullPointerException.
	 */
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(WALK_DATABASE_CREATE);
			db.execSQL(SB_DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + WALK_DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SB_DATABASE_TABLE);
			onCreate(db);
		}
	}

	/**
	 * getWritableDatabase creates the file and both tables on first use; returning this allows new
	 * DBAdapter(ctx).open() in one expression.
	 */
	public DBAdapter open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * The db field still refers to the closed database, so open() must be called again before any
	 * further query.
	 */
	public void close() {
		DBHelper.close();
	}

	/**
	 * Returns the newest row for this mem_userid as a Doc, or an empty Doc when none matches. The
	 * text argument still matches the integer column because SQLite applies the column's numeric
	 * affinity to the bound value, so "42" finds 42.
	 */
	public Doc Getshebei(String mem_userid) {
		Cursor c = db.query(SB_DATABASE_TABLE, new String[] { SB_KEY_ID,
				SB_KEY_name, SB_KEY_deve, SB_KEY_mem_userid, SB_KEY_add_userid,
				SB_sb_addtime, SB_sys_type, SB_is_update, SB_update_nz,
				SB_update_yy, SB_update_pl, SB_shengao, SB_tizhong, SB_bufu,
				SB_mubiao }, SB_KEY_mem_userid + "=?",
				new String[] { String.valueOf(mem_userid) },
				null, null, SB_KEY_ID + " DESC", "1");
		Doc doc = new Doc();
		if (c.moveToFirst()) {
			// Indices follow the projection order, with index 0 being _id, which is not copied;
			// getString turns integer columns into text, so a shengao of 170 is stored as "170".
			doc.put("name", c.getString(1));
			doc.put("deve", c.getString(2));
			doc.put("mem_userid", c.getString(3));
			doc.put("add_userid", c.getString(4));
			doc.put("addtime", c.getString(5));
			doc.put("sys_type", c.getString(6));
			doc.put("is_update", c.getString(7));
			doc.put("update_nz", c.getString(8));
			doc.put("update_yy", c.getString(9));
			doc.put("update_pl", c.getString(10));
			doc.put("shengao", c.getString(11));
			doc.put("tizhong", c.getString(12));
			doc.put("bufu", c.getString(13));
			doc.put("mubiao", c.getString(14));
		}
		c.close();
		return doc;
	}

	/**
	 * The first parameter goes into the SB_KEY_deve column, not the name column; the result is the
	 * new row id, or -1 if the insert fails.
	 */
	public long insertShebei(String shebei, String name, int mem_userid,
			int add_userid, String addtime, int sys_type, int is_update,
			String update_nz, String update_yy, String update_pl, int shengao,
			int tizhong, int bufu, int mubiao) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SB_KEY_name, name);
		initialValues.put(SB_KEY_deve, shebei);
		initialValues.put(SB_KEY_mem_userid, mem_userid);
		initialValues.put(SB_KEY_add_userid, add_userid);
		initialValues.put(SB_sb_addtime, addtime);
		initialValues.put(SB_sys_type, sys_type);
		initialValues.put(SB_is_update, is_update);
		initialValues.put(SB_update_nz, update_nz);
		initialValues.put(SB_update_yy, update_yy);
		initialValues.put(SB_update_pl, update_pl);
		initialValues.put(SB_shengao, shengao);
		initialValues.put(SB_tizhong, tizhong);
		initialValues.put(SB_bufu, bufu);
		initialValues.put(SB_mubiao, mubiao);
		return db.insert(SB_DATABASE_TABLE, null, initialValues);
	}

	public boolean isEsixtshebei(String shebei, String userid)
			throws SQLException {
		// Any row for this user with this SB_KEY_deve value counts; LIMIT 1 stops after the first
		// match.
		Cursor mCursor = db.query(true, SB_DATABASE_TABLE, new String[] { SB_KEY_ID },
				SB_KEY_mem_userid + "=? and " + SB_KEY_deve + "=?",
				new String[] { String.valueOf(userid), String.valueOf(shebei) },
				null, null, SB_KEY_ID + " DESC", "1");
		if (mCursor != null) {
			boolean found = mCursor.moveToFirst();
			mCursor.close();
			return found;
		} else {
			return false;
		}
	}

	/**
	 * Rewrites every column of all rows whose mem_userid and SB_KEY_deve match, duplicates
	 * included, and returns how many changed, 0 when none exist; the two key columns are written
	 * back with the values they were matched on.
	 */
	public int updateshebei(String shebei, String name, int mem_userid,
			int add_userid, String addtime, int sys_type, int is_update,
			String update_nz, String update_yy, String update_pl, int shengao,
			int tizhong, int bufu, int mubiao) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SB_KEY_name, name);
		initialValues.put(SB_KEY_deve, shebei);
		initialValues.put(SB_KEY_mem_userid, mem_userid);
		initialValues.put(SB_KEY_add_userid, add_userid);
		initialValues.put(SB_sb_addtime, addtime);
		initialValues.put(SB_sys_type, sys_type);
		initialValues.put(SB_is_update, is_update);
		initialValues.put(SB_update_nz, update_nz);
		initialValues.put(SB_update_yy, update_yy);
		initialValues.put(SB_update_pl, update_pl);
		initialValues.put(SB_shengao, shengao);
		initialValues.put(SB_tizhong, tizhong);
		initialValues.put(SB_bufu, bufu);
		initialValues.put(SB_mubiao, mubiao);
		return db.update(
				SB_DATABASE_TABLE,
				initialValues,
				SB_KEY_mem_userid + "=? and " + SB_KEY_deve + "=?",
				new String[] { String.valueOf(mem_userid), String.valueOf(shebei) });
	}

	public Record getDateRecord(String strDate) throws SQLException {
		// Wrapping both sides in datetime() lets a stored value with a 00:00:00 time part match a
		// bare yyyy-MM-dd argument.
		Cursor mCursor = db.query(true, WALK_DATABASE_TABLE, new String[] {
				WALK_KEY_ID, WALK_KEY_DAYTIME, WALK_KEY_WEIGHT,
				WALK_KEY_STRIDE, WALK_KEY_TARGET, WALK_KEY_STEPS,
				WALK_KEY_2MINLIST, WALK_KEY_2MINLISTSLEEP, WALK_KEY_SLEEPTOTAL,
				WALK_KEY_SLEEP0, WALK_KEY_SLEEP1, WALK_KEY_SLEEP2,
				WALK_KEY_SLEEP3 }, String.format(
				"datetime(%s)=datetime(?)", WALK_KEY_DAYTIME),
				new String[] { String.valueOf(strDate) }, null, null, null, null);
		Record r = new Record();

		r.strDate = strDate;

		// Date keeps year minus 1900 and a zero-based month, hence the +1900 and +1: March comes
		// back from getMonth as 2 and is stored as 3. On a parse failure year, month and day stay
		// 0.
		DateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = sdf1.parse(strDate);
			r.year = date.getYear() + 1900;
			r.month = date.getMonth() + 1;
			r.day = date.getDate();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (mCursor != null && mCursor.moveToFirst()) {
			r.bFromdb = true;
			r.weight = mCursor.getInt(2);
			r.stride = mCursor.getInt(3);
			r.target = mCursor.getInt(4);
			r.steps = mCursor.getInt(5);
			// Worked numbers: 10000 steps with stride 70 give distance 7.0, and with weight 60
			// calories are 10000 * 70 * 60 * 6.53e-6 = 274.26.
			r.distance = r.steps * r.stride * 1e-05;
			r.calories = r.steps * r.stride * r.weight * 6.53 * 1e-06;

			String strText = mCursor.getString(6);
			// insertRecord ends the text with a comma; split drops that trailing empty token,
			// leaving exactly 1440 entries. A shorter or non-numeric list makes the loop below
			// throw.
			String[] strArray = strText.split(",");
			// Tokens alternate type and step count, so the pair at i and i+1 fills slot i/2: text
			// starting 3,15,0,8 sets dtype[0]=3, step2m[0]=15, dtype[1]=0, step2m[1]=8.
			for (int i = 0; i < 1440; i += 2) {
				int index = i / 2;
				String strType = strArray[i];
				String strSteps = strArray[i + 1];
				r.dtype[index] = Integer.parseInt(strType);
				r.step2m[index] = Integer.parseInt(strSteps);
			}

			strText = mCursor.getString(7);
			strArray = strText.split(",");
			for (int i = 0; i < 720; i++) {
				String strSteps = strArray[i];
				r.step2msleep[i] = Integer.parseInt(strSteps);
			}

			r.sleepTotal = mCursor.getInt(8);
			r.sleep0 = mCursor.getInt(9);
			r.sleep1 = mCursor.getInt(10);
			r.sleep2 = mCursor.getInt(11);
			r.sleep3 = mCursor.getInt(12);

		} else {
			// With no row, target becomes 1 rather than 0; step2msleep is not reset here but is
			// already zero from the Record constructor.
			r.bFromdb = false;
			r.weight = 0;
			r.stride = 0;
			r.target = 1;
			r.steps = 0;
			r.distance = 0.0;
			r.calories = 0.0;

			for (int i = 0; i < 720; i++) {
				r.dtype[i] = 0;
				r.step2m[i] = 0;
			}

			r.sleepTotal = 0;
			r.sleep0 = 0;
			r.sleep1 = 0;
			r.sleep2 = 0;
			r.sleep3 = 0;
		}

		if (mCursor != null) {
			mCursor.close();
		}
		return r;
	}

	/**
	 * Uses the same datetime() match as getDateRecord, so both agree on whether a day is stored.
	 */
	public boolean isEsixtRecord(String strDate) throws SQLException {
		Cursor mCursor = db.query(true, WALK_DATABASE_TABLE, new String[] { WALK_KEY_ID },
				String.format("datetime(%s)=datetime(?)", WALK_KEY_DAYTIME),
				new String[] { String.valueOf(strDate) }, null, null, null, null);
		if (mCursor != null) {
			boolean found = mCursor.moveToFirst();
			mCursor.close();
			return found;
		} else {
			return false;
		}
	}

	/**
	 * Each array needs at least 720 values or the loops throw ArrayIndexOutOfBoundsException. The
	 * isupdate column is left NULL, and nothing prevents a second row for the same date; returns
	 * the row id or -1.
	 */
	public long insertRecord(String strDate, int weight, int stride,
			int target, int steps, int[] type, int[] min2steps,
			int[] min2stepsleep, int sleepTotal, int sleep0, int sleep1,
			int sleep2, int sleep3) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(WALK_KEY_DAYTIME, strDate);
		initialValues.put(WALK_KEY_WEIGHT, weight);
		initialValues.put(WALK_KEY_STRIDE, stride);
		initialValues.put(WALK_KEY_TARGET, target);
		initialValues.put(WALK_KEY_STEPS, steps);
		String strText = "";
		for (int i = 0; i < 720; i++) {
			// Each slot appends type then steps, so values 3 and 15 add "3,15,", the layout
			// getDateRecord splits.
			strText += String.format("%d,%d,", type[i], min2steps[i]);
		}
		initialValues.put(WALK_KEY_2MINLIST, strText);

		strText = "";
		for (int i = 0; i < 720; i++) {
			strText += String.format("%d,", min2stepsleep[i]);
		}
		initialValues.put(WALK_KEY_2MINLISTSLEEP, strText);

		initialValues.put(WALK_KEY_SLEEPTOTAL, sleepTotal);
		initialValues.put(WALK_KEY_SLEEP0, sleep0);
		initialValues.put(WALK_KEY_SLEEP1, sleep1);
		initialValues.put(WALK_KEY_SLEEP2, sleep2);
		initialValues.put(WALK_KEY_SLEEP3, sleep3);

		return db.insert(WALK_DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Writes the same serialized columns as insertRecord to every row of that date, leaving the
	 * date and isupdate unchanged; returns the number of rows changed, 0 when the day has no row.
	 */
	public int updateRecord1(String strDate, int weight, int stride,
			int target, int steps, int[] type, int[] min2steps,
			int[] min2stepsleep, int sleepTotal, int sleep0, int sleep1,
			int sleep2, int sleep3) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(WALK_KEY_WEIGHT, weight);
		initialValues.put(WALK_KEY_STRIDE, stride);
		initialValues.put(WALK_KEY_TARGET, target);
		initialValues.put(WALK_KEY_STEPS, steps);
		String strText = "";
		for (int i = 0; i < 720; i++) {
			strText += String.format("%d,%d,", type[i], min2steps[i]);
		}
		initialValues.put(WALK_KEY_2MINLIST, strText);

		strText = "";
		for (int i = 0; i < 720; i++) {
			strText += String.format("%d,", min2stepsleep[i]);
		}
		initialValues.put(WALK_KEY_2MINLISTSLEEP, strText);

		initialValues.put(WALK_KEY_SLEEPTOTAL, sleepTotal);
		initialValues.put(WALK_KEY_SLEEP0, sleep0);
		initialValues.put(WALK_KEY_SLEEP1, sleep1);
		initialValues.put(WALK_KEY_SLEEP2, sleep2);
		initialValues.put(WALK_KEY_SLEEP3, sleep3);

		return db.update(WALK_DATABASE_TABLE, initialValues,
				String.format("datetime(%s)=datetime(?)", WALK_KEY_DAYTIME),
				new String[] { String.valueOf(strDate) });
	}

	/**
	 * Empties only the day table; shebei_table rows remain.
	 */
	public int deleteAllRecord() {
		return db.delete(WALK_DATABASE_TABLE, null, null);
	}
}
