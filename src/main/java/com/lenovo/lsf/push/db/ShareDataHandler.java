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

	public void importRegistryJson(String paramString) {
		try {
			JSONArray localJSONArray = new JSONObject(paramString)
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
				} catch (Exception localException2) {
					Log.e("ShareDataHandler",
							"ShareDataHandler insert record error!!!");
				}
		} catch (Exception localException1) {
			Log.e("ShareDataHandler",
					"ShareDataHandler json save db error:"
							+ localException1.getMessage());
		}
	}

	public void putShareData(String paramString1, String paramString2) {
		Settings.System.putString(context.getContentResolver(), paramString1,
				paramString2);
	}

	public String getShareData(String paramString) {
		String str = Settings.System.getString(context.getContentResolver(),
				paramString);
		LogDispatcher.log(context, LogLevel.INFO,
				"ShareDataHandler.getShareData()", "data:" + str);
		return str;
	}

	public Cursor queryRegistry(String paramString1,
			String[] paramArrayOfString1, String paramString2,
			String[] paramArrayOfString2, String paramString3) {
		SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
		Cursor localObject = null;
		localSQLiteQueryBuilder.setTables(paramString1);
		SQLiteDatabase localSQLiteDatabase = null;
		if (this.database != null)
			localSQLiteDatabase = this.database;
		try {
			localObject = localSQLiteQueryBuilder.query(localSQLiteDatabase,
					paramArrayOfString1, paramString2, paramArrayOfString2,
					null, null, paramString3, null);
		} catch (SQLException localSQLException) {
		}
		return localObject;
	}

	public void deleteRecord(String paramString1, String paramString2) {
		if (paramString2 != null) {
			SQLiteDatabase localSQLiteDatabase = null;
			if (this.database != null)
				localSQLiteDatabase = this.database;
			try {
				localSQLiteDatabase.delete("registry", "sid = ?",
						new String[] { paramString2 });
			} catch (Exception localException) {
			}
		}
	}

	public void insertRecord(String paramString, ContentValues paramContentValues) {
		if (paramContentValues != null) {
			SQLiteDatabase localSQLiteDatabase = null;
			if (this.database != null)
				localSQLiteDatabase = this.database;
			try {
				localSQLiteDatabase.insert(paramString, null,
						paramContentValues);
			} catch (Exception localException) {
			}
		}
	}
}
