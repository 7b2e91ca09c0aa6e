/*
 * Gives access to the registry table of registered apps, where each row is keyed by sid and holds
 * package, receiver, pt and expired. All instances share one static database opened by the first
 * constructor call, which also restores rows saved in system settings by ShareDataHandler. Every
 * write method then re-exports the whole table through ShareDataHandler.saveRegistry, so the
 * settings copy follows the database. Query methods read the shared handle directly and close
 * their cursors before returning.
 */
package com.lenovo.lsf.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import java.util.ArrayList;
import java.util.Date;

public class PushDao {
	/**
	 * Set once by openDatabase, and later instances reuse it.
	 */
	public static SQLiteDatabase database = null;
	public static String dbPath = null;
	public Context context;

	public PushDao(Context context) {
		this.context = context;
		openDatabase(context);
	}

	/**
	 * 
	 * @param context
	 *            1.create registry table. 2.get registry data from shared data.
	 */
	public synchronized void openDatabase(Context context) {
		// The null check makes the restore run only once per process, when the database is first
		// opened.
		if (database == null) {
			dbPath = "pushsdk.db";
			database = new DatabaseHelper(context, dbPath, null, 1)
					.getWritableDatabase();
			ShareDataHandler shareDataHandler = ShareDataHandler
					.getInstance(context, database);
			// Restored rows are deleted and reinserted by sid, so they overwrite local rows with
			// the same sid.
			shareDataHandler.restoreRegistry();
		}
	}

	/**
	 * Reads every row just to count them, and a null cursor is treated as empty.
	 */
	public boolean isEmpty() {
		Cursor cursor = database.query("registry", null, null, null, null,
				null, null);
		boolean isEmpty = true;
		if (cursor != null) {
			if (cursor.getCount() > 0)
				isEmpty = false;
			else
				isEmpty = true;
			cursor.close();
		}
		LogDispatcher.log(context, LogLevel.INFO, "PushDAOImpl.isEmpty"
				, "isEmpty: " + isEmpty);
		return isEmpty;
	}

	public boolean isExist(String sid) {
		Cursor cursor = database.query("registry", null, "sid = ?",
				new String[] { sid }, null, null, null);
		boolean flag = false;
		if ((cursor != null) && (cursor.getCount() != 0)
				&& (cursor.getCount() > 0)) {
			flag = true;
			cursor.close();
		}
		if (cursor != null)
			cursor.close();
		LogDispatcher.log(this.context, LogLevel.INFO,
				"PushDAOImpl.isExist", "isExist: " + flag);
		return flag;
	}

	public void insert(String table, ContentValues values) {
		// With CONFLICT_IGNORE, a row whose sid already exists is dropped and the existing row is
		// kept.
		database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		ShareDataHandler.getInstance(this.context, database).saveRegistry();
	}

	public void update(String table, ContentValues values) {
		// Matches the row by the sid inside values. If no row has that sid nothing changes, yet
		// the settings copy is still rewritten.
		database.updateWithOnConflict(table, values, "sid = ?",
				new String[] { values.getAsString("sid") }, SQLiteDatabase.CONFLICT_IGNORE);
		ShareDataHandler.getInstance(this.context, database).saveRegistry();
	}

	public void deleteBySid(String sid) {
		database.delete("registry", "sid = ?", new String[] { sid });
		ShareDataHandler.getInstance(this.context, database).saveRegistry();
	}

	public void deleteByPackage(String packageName) {
		database.delete("registry", "package = ?",
				new String[] { packageName });
		ShareDataHandler.getInstance(this.context, database).saveRegistry();
	}

	/**
	 * Returns the sids whose expiry time in milliseconds has passed or falls within validPeriod of
	 * now. Example: with now = 1000 and validPeriod = 300, expired = 1200 leaves 200 < 300 and the
	 * sid is returned, while expired = 1500 leaves 500 and the sid is kept out.
	 */
	public ArrayList getOutdatedApps(long validPeriod) {
		ArrayList sidArray = new ArrayList();
		long currentTime = System.currentTimeMillis();
		Cursor cursor = database.query("registry", null, null, null, null,
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			// Loops by count and advances in both branches, so one bad row doesn't stall the scan.
			for (int i = 0; i < cursor.getCount(); ++i)
				try {
					String sid = cursor.getString(cursor
							.getColumnIndex("sid"));
					long expired = Long.parseLong(cursor
							.getString(cursor.getColumnIndex("expired")));
					long checkTime = System.currentTimeMillis();

					if ((currentTime > expired)
							|| (expired - currentTime < validPeriod))
						sidArray.add(sid);
					LogDispatcher.log(this.context,
							LogLevel.INFO,
							"PushDAOImpl.getOutdatedApps",
							"sid:"
									+ sid
									+ " expired: "
									+ cursor.getString(cursor
											.getColumnIndex("expired")) + "("
									+ new Date(expired).toLocaleString()
									+ "), currentTime:" + checkTime + "("
									+ new Date(checkTime).toLocaleString());
					cursor.moveToNext();
				} catch (Exception e) {
					cursor.moveToNext();
				}
			cursor.close();
		}
		return sidArray;
	}

	/**
	 * Returns null when no row has that sid, and since sid is unique at most one row matches.
	 */
	public String getPackageBySid(String sid) {
		Cursor cursor = database.query("registry", null, "sid = ?",
				new String[] { sid }, null, null, null);
		String str = null;
		if (cursor != null) {
			if (cursor.moveToFirst())
				str = cursor
						.getString(cursor.getColumnIndex("package"));
			cursor.close();
		}
		return str;
	}

	public String getReceiverBySid(String sid) {
		Cursor cursor = database.query("registry", null, "sid = ?",
				new String[] { sid }, null, null, null);
		String str = null;
		if (cursor != null) {
			if (cursor.moveToFirst())
				str = cursor.getString(cursor
						.getColumnIndex("receiver"));
			cursor.close();
		}
		return str;
	}
}
