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
		if (database == null) {
			dbPath = "pushsdk.db";
			database = new DatabaseHelper(context, dbPath, null, 1)
					.getWritableDatabase();
			ShareDataHandler localShareDataHandler = ShareDataHandler
					.getInstance(context, database);
			localShareDataHandler.restoreRegistry();
		}
	}

	public boolean isEmpty() {
		Cursor localCursor = database.query("registry", null, null, null, null,
				null, null);
		boolean isEmpty = true;
		if (localCursor != null) {
			if (localCursor.getCount() > 0)
				isEmpty = false;
			else
				isEmpty = true;
			localCursor.close();
		}
		LogDispatcher.log(context, LogLevel.INFO, "PushDAOImpl.isEmpty"
				, "isEmpty: " + isEmpty);
		return isEmpty;
	}

	public boolean isExist(String sid) {
		Cursor localCursor = database.query("registry", null, "sid = ?",
				new String[] { sid }, null, null, null);
		boolean flag = false;
		if ((localCursor != null) && (localCursor.getCount() != 0)
				&& (localCursor.getCount() > 0)) {
			flag = true;
			localCursor.close();
		}
		if (localCursor != null)
			localCursor.close();
		LogDispatcher.log(this.context, LogLevel.INFO,
				"PushDAOImpl.isExist", "isExist: " + flag);
		return flag;
	}

	public void insert(String table, ContentValues values) {
		database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		ShareDataHandler.getInstance(this.context, database).saveRegistry();
	}

	public void update(String table, ContentValues values) {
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

	public ArrayList getOutdatedApps(long validPeriod) {
		ArrayList sidArray = new ArrayList();
		long currentTime = System.currentTimeMillis();
		Cursor localCursor = database.query("registry", null, null, null, null,
				null, null);
		if (localCursor != null) {
			localCursor.moveToFirst();
			for (int i = 0; i < localCursor.getCount(); ++i)
				try {
					String sid = localCursor.getString(localCursor
							.getColumnIndex("sid"));
					long expired = Long.parseLong(localCursor
							.getString(localCursor.getColumnIndex("expired")));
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
									+ localCursor.getString(localCursor
											.getColumnIndex("expired")) + "("
									+ new Date(expired).toLocaleString()
									+ "), currentTime:" + checkTime + "("
									+ new Date(checkTime).toLocaleString());
					localCursor.moveToNext();
				} catch (Exception localException) {
					localCursor.moveToNext();
				}
			localCursor.close();
		}
		return sidArray;
	}

	public String getPackageBySid(String sid) {
		Cursor localCursor = database.query("registry", null, "sid = ?",
				new String[] { sid }, null, null, null);
		String str = null;
		if (localCursor != null) {
			if (localCursor.moveToFirst())
				str = localCursor
						.getString(localCursor.getColumnIndex("package"));
			localCursor.close();
		}
		return str;
	}

	public String getReceiverBySid(String sid) {
		Cursor localCursor = database.query("registry", null, "sid = ?",
				new String[] { sid }, null, null, null);
		String str = null;
		if (localCursor != null) {
			if (localCursor.moveToFirst())
				str = localCursor.getString(localCursor
						.getColumnIndex("receiver"));
			localCursor.close();
		}
		return str;
	}
}
