package com.lenovo.lsf.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.Settings;
import android.util.Log;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareDataHandler {
	private static Context context;
	private static ShareDataHandler instance = null;
	private SQLiteDatabase database;

	private ShareDataHandler(SQLiteDatabase paramSQLiteDatabase) {
		this.database = paramSQLiteDatabase;
	}

	public static ShareDataHandler getInstance(Context paramContext,
			SQLiteDatabase paramSQLiteDatabase) {
		if (instance == null) {
			instance = new ShareDataHandler(paramSQLiteDatabase);
		}
		context = paramContext;
		return instance;
	}

	public void restoreRegistry() {
		importRegistryJson(getShareData("lsf_PushEngine"));
	}

	public void saveRegistry() {
		putShareData("lsf_PushEngine", exportRegistryJson());
	}

	public String exportRegistryJson() {
		JSONObject localJSONObject = new JSONObject();
		JSONArray localJSONArray = new JSONArray();
		Cursor localCursor = null;
		try {
			localCursor = queryRegistry("registry", null, null, null, null);
			if (localCursor != null)
				while (localCursor.moveToNext()) {
					JSONObject localRowObject = new JSONObject();
					localRowObject.put(
							"sid",
							localCursor.getString(localCursor
									.getColumnIndex("sid")));
					localRowObject.put(
							"package",
							localCursor.getString(localCursor
									.getColumnIndex("package")));
					localRowObject.put(
							"receiver",
							localCursor.getString(localCursor
									.getColumnIndex("receiver")));
					localRowObject.put(
							"pt",
							localCursor.getString(localCursor
									.getColumnIndex("pt")));
					localRowObject.put(
							"expired",
							localCursor.getString(localCursor
									.getColumnIndex("expired")));
					localJSONArray.put(localRowObject);
				}
			localJSONObject.put("PushEngine", localJSONArray);
		} catch (Exception localException) {
			Log.e("ShareDataHandler",
					"ShareDataHandler db to json error:"
							+ localException.getMessage());
		} finally {
			if (localCursor != null)
				localCursor.close();
		}
		return localJSONObject.toString();
	}

	public void importRegistryJson(String json) {
		try {
			JSONArray localJSONArray = new JSONObject(json)
					.getJSONArray("PushEngine");
			for (int i = 0; i < localJSONArray.length(); ++i)
				try {
					JSONObject localJSONObject = localJSONArray.getJSONObject(i);
					ContentValues localContentValues = new ContentValues();
					localContentValues.put("sid",
							localJSONObject.getString("sid"));
					localContentValues.put("package",
							localJSONObject.getString("package"));
					localContentValues.put("receiver",
							localJSONObject.getString("receiver"));
					localContentValues.put("pt",
							localJSONObject.getString("pt"));
					localContentValues.put("expired",
							localJSONObject.getString("expired"));
					deleteRecord("registry",
							localContentValues.getAsString("sid"));
					insertRecord("registry", localContentValues);
				} catch (Exception rowException) {
					Log.e("ShareDataHandler",
							"ShareDataHandler insert record error!!!");
				}
		} catch (Exception jsonException) {
			Log.e("ShareDataHandler",
					"ShareDataHandler json save db error:"
							+ jsonException.getMessage());
		}
	}

	public void putShareData(String key, String value) {
		Settings.System.putString(context.getContentResolver(), key,
				value);
	}

	public String getShareData(String key) {
		String str = Settings.System.getString(context.getContentResolver(),
				key);
		LogDispatcher.log(context, LogLevel.INFO,
				"ShareDataHandler.getShareData()", "data:" + str);
		return str;
	}

	public Cursor queryRegistry(String table,
			String[] columns, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
		Cursor cursor = null;
		localSQLiteQueryBuilder.setTables(table);
		SQLiteDatabase localSQLiteDatabase = null;
		if (this.database != null)
			localSQLiteDatabase = this.database;
		try {
			cursor = localSQLiteQueryBuilder.query(localSQLiteDatabase,
					columns, selection, selectionArgs,
					null, null, sortOrder, null);
		} catch (SQLException localSQLException) {
		}
		return cursor;
	}

	public void deleteRecord(String table, String sid) {
		if (sid != null) {
			SQLiteDatabase localSQLiteDatabase = null;
			if (this.database != null)
				localSQLiteDatabase = this.database;
			try {
				localSQLiteDatabase.delete("registry", "sid = ?",
						new String[] { sid });
			} catch (Exception localException) {
			}
		}
	}

	public void insertRecord(String table, ContentValues values) {
		if (values != null) {
			SQLiteDatabase localSQLiteDatabase = null;
			if (this.database != null)
				localSQLiteDatabase = this.database;
			try {
				localSQLiteDatabase.insert(table, null,
						values);
			} catch (Exception localException) {
			}
		}
	}
}
