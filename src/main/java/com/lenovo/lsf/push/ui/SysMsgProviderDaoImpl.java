/*
 * Content provider over the lsf_sysmsg table that also implements SysMsgDao by calling its own
 * insert, delete and query methods in-process. URIs match to code 1 for the whole table and code 2
 * for a single numeric row id. Single-row queries and deletes turn that id into an _id condition,
 * ANDed with any caller condition. The database helper is built in onCreate, so every method needs
 * the provider to have been created first. Updates are refused with an exception.
 */
package com.lenovo.lsf.push.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SysMsgProviderDaoImpl extends ContentProvider implements SysMsgDao {

    static final String AUTHORITY = "com.lenovo.lsf.push.provider";
    static final String TABLENAME = "lsf_sysmsg";
    static final String COLUMN_ID = BaseColumns._ID;
    static final String COLUMN_CONTENT = "_content";
    /**
     * Column positions that queryAll relies on when the projection is null; they follow the column
     * order of the CREATE TABLE statement.
     */
    static final int COLUMN_ID_POS = 0;
    static final int COLUMN_CONTENT_POS = 1;
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLENAME);
    private SysMsgDbHelper dbHelper;
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, TABLENAME, 1);
        // The # wildcard matches only numeric segments, so code 2 covers a URI ending in
        // /lsf_sysmsg/42 but not one ending in /lsf_sysmsg/abc.
        uriMatcher.addURI(AUTHORITY, TABLENAME + "/#", 2);
    }

    public SysMsgProviderDaoImpl() {
    }

    public boolean onCreate() {
        Log.d("SysMsgProviderDaoImpl", " >>>>>> onCreate");
        // The database file is named after the table, at version 1; raising the version makes the
        // helper run onUpgrade.
        dbHelper = new SysMsgDbHelper(this, getContext(), TABLENAME, null, 1);
        return true;
    }

    public int insertContent(String content) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONTENT, content);
        // Goes through insert with the table URI, so change observers are notified just as they
        // are for external callers.
        Uri newUri = insert(CONTENT_URI, values);
        // parseId reads the row id from the last path segment, which insert appends on success.
        long id = ContentUris.parseId(newUri);
        return (int) id;
    }

    public int deleteById(int id) {
        // Appending the id gives a URI that matches code 2, so delete removes only that row and
        // returns how many rows it removed: 1, or 0 when the id is absent.
        Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
        return delete(uri, null, null);
    }

    public Map queryAll() {
        Cursor cursor = query(CONTENT_URI, null, null, null, null);
        Map map = new HashMap();
        // Rows come back newest first through query's default _id DESC order, but a HashMap keeps
        // no order, so callers receive an unordered map from id to content.
        while (cursor.moveToNext()) {
            int id = cursor.getInt(COLUMN_ID_POS);
            String content = cursor.getString(COLUMN_CONTENT_POS);
            map.put(id, content);
        }
        return map;
    }

    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
        case 1:
            long rowId = sqLiteDatabase.insert(TABLENAME, null, values);
            // SQLite insert returns -1 on failure; the table URI is then returned unchanged,
            // without an id. A URI that does not match code 1 skips the insert and is also
            // returned as given.
            if (rowId > 0) {
                uri = ContentUris.withAppendedId(uri, rowId);
            }
            break;
        }
        // Observers are notified for the returned URI even when no row was inserted.
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        Log.d("SysMsgProviderDaoImpl", "query >> 11111111111111111111111");
        String innerWhere = null;
        switch (uriMatcher.match(uri)) {
        case 1:
            innerWhere = where;
            break;
        case 2:
            String id = uri.getPathSegments().get(1);
            // For example, a URI ending in /lsf_sysmsg/7 with where x=1 gives _id=7 AND (x=1); the
            // parentheses keep an OR inside the caller's clause from escaping the id test.
            innerWhere = COLUMN_ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy;
        // Without a caller sort order, rows with the highest _id, the newest ones, come first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = COLUMN_ID + " DESC";
        } else {
            orderBy = sortOrder;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLENAME, projection, innerWhere, whereArgs, null, null, orderBy);
        // Registering the URI lets the cursor's observers hear the notifyChange calls that insert
        // makes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        throw new IllegalArgumentException("UnSpport operation");
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        String innerWhere = null;
        switch (uriMatcher.match(uri)) {
        case 1:
            innerWhere = where;
            break;
        case 2:
            String id = uri.getPathSegments().get(1);
            innerWhere = COLUMN_ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // For code 1 with a null where, SQLite deletes every row; count is the number of rows
        // removed.
        count = sqLiteDatabase.delete(TABLENAME, innerWhere, whereArgs);
        Log.d("SysMsgProviderDaoImpl", "delete >> where=" + innerWhere + ", arg=" + Arrays.toString(whereArgs) + ", count=" + count);
        return count;
    }

}
