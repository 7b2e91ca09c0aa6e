/*
 * Creates the registry table that PushDao and ShareDataHandler read and write. sid is UNIQUE, so a
 * second row with the same sid is refused. expired is TEXT, which getOutdatedApps parses as
 * milliseconds.
 */
package com.lenovo.lsf.push.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
	private String createTableSql = "CREATE TABLE IF NOT EXISTS registry(_id INTEGER PRIMARY KEY AUTOINCREMENT,sid TEXT UNIQUE,package TEXT,receiver TEXT,pt TEXT,expired TEXT)";

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(this.createTableSql);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
