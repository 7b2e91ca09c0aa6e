/*
 * SQLite helper that creates the provider's single table, with an integer id and a text content
 * column, naming the table and columns through constants read from the owning provider.
 */
package com.lenovo.lsf.push.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class SysMsgDbHelper extends SQLiteOpenHelper {

    final SysMsgProviderDaoImpl provider;
    
    public SysMsgDbHelper(SysMsgProviderDaoImpl provider, Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.provider = provider;
    }

    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. Because the id is INTEGER PRIMARY
        // KEY, SQLite assigns ids on insert when none is given.
        final String CREATE_TABLE = "CREATE TABLE " + provider.TABLENAME + " ("
                + provider.COLUMN_ID + " INTEGER PRIMARY KEY," + provider.COLUMN_CONTENT + " TEXT" + ");";
        db.execSQL(CREATE_TABLE);
        Log.d("SysMsgProviderDaoImpl", "DBHelper >>>>>> onCreate create table sql=" + CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("SysMsgProviderDaoImpl", "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS notes");
        onCreate(db);
    }

}
