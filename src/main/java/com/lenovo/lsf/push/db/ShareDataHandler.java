/*
 * Mirrors the registry table into a system settings string, so a copy of the rows exists outside
 * the database. saveRegistry serializes every row into a JSON object holding a "PushEngine" array
 * and writes it under key "lsf_PushEngine". restoreRegistry reads that string back and replaces
 * each row by sid. The one instance keeps the database passed on the first getInstance call, while
 * the static context is swapped on every call and used for settings access.
 */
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

	private ShareDataHandler(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Later calls ignore their database argument and keep the first one, and only the context is
	 * updated.
	 */
	public static ShareDataHandler getInstance(Context context,
			SQLiteDatabase database) {
		if (instance == null) {
			instance = new ShareDataHandler(database);
		}
		ShareDataHandler.context = context;
		return instance;
	}

	public void restoreRegistry() {
		importRegistryJson(getShareData("lsf_PushEngine"));
	}

	public void saveRegistry() {
		putShareData("lsf_PushEngine", exportRegistryJson());
	}

	/**
	 * Columns are copied as strings. If any step throws, the error is logged and the array is
	 * never added, so the result may be an empty object.
	 */
	public String exportRegistryJson() {
		JSONObject json = new JSONObject();
		JSONArray rows = new JSONArray();
		Cursor cursor = null;
		try {
			cursor = queryRegistry("registry", null, null, null, null);
			if (cursor != null)
				while (cursor.moveToNext()) {
					JSONObject row = new JSONObject();
					row.put(
							"sid",
							cursor.getString(cursor
									.getColumnIndex("sid")));
					row.put(
							"package",
							cursor.getString(cursor
									.getColumnIndex("package")));
					row.put(
							"receiver",
							cursor.getString(cursor
									.getColumnIndex("receiver")));
					row.put(
							"pt",
							cursor.getString(cursor
									.getColumnIndex("pt")));
					row.put(
							"expired",
							cursor.getString(cursor
									.getColumnIndex("expired")));
					rows.put(row);
				}
			json.put("PushEngine", rows);
		} catch (Exception e) {
			Log.e("ShareDataHandler",
					"ShareDataHandler db to json error:"
							+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return json.toString();
	}

	/**
	 * Text that doesn't parse or lacks the PushEngine array aborts the whole import with a log. A
	 * row missing any of the five keys is logged and skipped while the other rows go on.
	 */
	public void importRegistryJson(String json) {
		try {
			JSONArray rows = new JSONObject(json)
					.getJSONArray("PushEngine");
			for (int i = 0; i < rows.length(); ++i)
				try {
					JSONObject row = rows.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("sid",
							row.getString("sid"));
					values.put("package",
							row.getString("package"));
					values.put("receiver",
							row.getString("receiver"));
					values.put("pt",
							row.getString("pt"));
					values.put("expired",
							row.getString("expired"));
					// Deleting by sid first lets the insert pass the UNIQUE sid column, so the
					// settings data replaces the local row.
					deleteRecord("registry",
							values.getAsString("sid"));
					insertRecord("registry", values);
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

	/**
	 * Uses the static context, so getInstance must have been called first.
	 */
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

	/**
	 * Returns null instead of throwing when the query fails with SQLException, so callers must
	 * check for null.
	 */
	public Cursor queryRegistry(String table,
			String[] columns, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		Cursor cursor = null;
		builder.setTables(table);
		try {
			cursor = builder.query(this.database,
					columns, selection, selectionArgs,
					null, null, sortOrder, null);
		} catch (SQLException e) {
		}
		return cursor;
	}

	/**
	 * The table argument is not used, and deletes always target registry. Failures are swallowed.
	 */
	public void deleteRecord(String table, String sid) {
		if (sid != null) {
			try {
				this.database.delete("registry", "sid = ?",
						new String[] { sid });
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Uses plain insert, so a duplicate sid makes it fail. importRegistryJson avoids this by
	 * deleting first.
	 */
	public void insertRecord(String table, ContentValues values) {
		if (values != null) {
			try {
				this.database.insert(table, null,
						values);
			} catch (Exception e) {
			}
		}
	}
}
