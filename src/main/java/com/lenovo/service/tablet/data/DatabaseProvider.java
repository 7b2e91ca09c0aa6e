/*
 * Stores the app's local data in one SQLite database: ads, one-key hardware test runs with their
 * per-item results, and home-page pictures split by a type code. A single static DatabaseHelper
 * defines the schema and upgrade steps; the first constructor call creates it, and every instance
 * and the static isTableExist share it. Each data method gets a handle from that helper and builds
 * its SQL by string concatenation, with most caller strings passed through escape. It runs the
 * SQL, maps any rows into model objects, and closes the cursor and the database before returning.
 * Test items point at their test through F_TEST_ID, so callers add the test first and pass the id
 * that addOneKeyTest returns into each item; the list readers return null rather than an empty
 * list when nothing matches.
 */
package com.lenovo.service.tablet.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lenovo.service.tablet.model.ModelAd;
import com.lenovo.service.tablet.model.ModelEvaluation;
import com.lenovo.service.tablet.model.ModelHardwareTestItem;
import com.lenovo.service.tablet.model.ModelHomePic;
import com.lenovo.service.tablet.model.ModelOneKeyHardwareTest;
import com.lenovo.service.tablet.model.ModelRecommendApp;

import java.util.ArrayList;
import java.util.List;

public class DatabaseProvider {
    
    /**
     * File name of the database that the helper opens or creates in the app's database directory.
     */
    private static final String DATABASE_NAME = "LeService.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade. The branches there test the old and
     * new version numbers, so a new version needs its own branch.
     */
    private static final int DATABASE_VERSION = 4;
    
    /**
     * Ad rows are keyed by the caller-supplied F_ID, but the column has no primary key or unique
     * constraint, so the same id can be stored more than once.
     */
    private static final String TABLE_AD = "T_AD";
    private static final String FIELD_AD_ID = "F_ID";
    private static final String FIELD_AD_TITLE = "F_TITLE";
    private static final String FIELD_AD_TYPE = "F_TYPE";
    private static final String FIELD_AD_URL = "F_URL";
    private static final String FIELD_AD_IMAGE = "F_IMAGE";
    private static final String FIELD_AD_CONTENT = "F_CONTENT";
    /**
     * Expiry is kept as text; the code here stores and returns it without parsing.
     */
    private static final String FIELD_EXPIRE_TIME="F_EXPIRE_TIME";
    
    /**
     * Test runs get F_ID from AUTOINCREMENT, so ids grow and are never reused after a delete.
     */
    private static final String TABLE_ONE_KEY_TEST = "T_ONE_KEY_TEST";
    private static final String FIELD_TEST_ID = "F_ID";
    private static final String FIELD_TEST_TIME = "F_TIME";
    private static final String FIELD_TEST_MODEL = "F_MODEL";
    private static final String FIELD_TEST_IMEI = "F_IMEI";
    /**
     * Unlike the other columns this one has no F_ prefix, and every query reads it by this exact
     * constant.
     */
    private static final String FIELD_TEST_FW_VERSION = "FW_VERSION";
    private static final String FIELD_TEST_NUMBER = "F_NUMBER";
    private static final String FIELD_TEST_REMARK = "F_REMARK";
    
    /**
     * Each item row belongs to one test run: F_TEST_ID holds the F_ID of the row in
     * T_ONE_KEY_TEST.
     */
    private static final String TABLE_ONE_KEY_TEST_ITEM = "T_ONE_KEY_TEST_ITEM";
    private static final String FIELD_TEST_ITEM_ID = "F_ID";
    private static final String FIELD_TEST_ID_FOR_ITEM = "F_TEST_ID";
    private static final String FIELD_TEST_ICON_ID = "F_ICON_ID";
    private static final String FIELD_TEST_ITEM_NAME = "F_TEST_NAME";
    private static final String FIELD_TEST_ITEM_RESULT = "F_TEST_RESULT";
    private static final String FIELD_TEST_ITEM_REMARK = "F_TEST_REMARK";
    
    /**
     * A single table holds both kinds of home picture; F_TYPE tells them apart using the
     * HOME_PIC_TYPE_ constants.
     */
    private static final String TABLE_HOME_PIC = "T_HOME_PIC";
    private static final String FIELD_PIC_ID = "F_ID";
    private static final String FIELD_PIC_TITLE = "F_TITLE";
    private static final String FIELD_PIC_TYPE = "F_TYPE";
    private static final String FIELD_PIC_LINK = "F_LINK";
    private static final String FIELD_PIC_FILE_NAME = "F_FILE";
    
    /**
     * Stored in F_PIC_TYPE; the app-recommendation readers and deleters filter on it.
     */
    public static final int HOME_PIC_TYPE_APP = 1;
    /**
     * Stored in F_PIC_TYPE; the evaluation reader and deleter filter on it.
     */
    public static final int HOME_PIC_TYPE_EVALUATION = 2;

    /**
     * Static so that all providers share one helper and its open connection; it stays null until
     * the first constructor runs.
     */
    private static DatabaseHelper dbHelper;
    private Context context;
    
    /**
     * Counts rows in sqlite_master whose type is table and whose name matches the trimmed
     * argument, and returns true when the count is above zero. It returns false for a null name or
     * no match, and also when anything throws, because the catch swallows it. One such case is a
     * call before any constructor has set dbHelper. For example, "T_HOME_PIC " is trimmed to
     * "T_HOME_PIC" and gives true once that table exists.
     */
    public static boolean isTableExist(String tableName)
    {
        boolean result = false;
        if(tableName == null)
        {
            return false;
        }
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The name is bound as a parameter and compared with plain =, so the match uses
            // SQLite's default case-sensitive text comparison.
            String sql = "select count(*) as c from Sqlite_master where type ='table' and name =?";
            Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim() }); 
            if(cursor.moveToNext())
            {
                int count = cursor.getInt(0);
                if(count > 0)
                {
                    result = true;
                }
            }                 
        }
        catch (Exception e)
        {                      
        }   
        return result;
    }

    /**
     * Sets up the shared helper and then makes sure the home-picture table exists. Opening the
     * database here also runs onCreate or onUpgrade first whenever the helper needs them.
     */
    public DatabaseProvider(Context context) {
        this.context = context;
        // Only the first instance builds the helper, using its own context; later instances reuse
        // it whatever context they pass.
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        // The create runs only when the check reports the table missing. Because isTableExist also
        // returns false on any exception, a failed check leads to this CREATE, which throws if the
        // table does exist.
        if(!isTableExist(TABLE_HOME_PIC))
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.execSQL("CREATE TABLE " + TABLE_HOME_PIC + " ("
                    + FIELD_PIC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FIELD_PIC_TYPE + " INTEGER, "
                    + FIELD_PIC_LINK + " NVARCHAR(500), "
                    + FIELD_PIC_FILE_NAME + " NVARCHAR(50), "
                    + FIELD_PIC_TITLE + " NVARCHAR(50)" + ");");
        }
    }
    
    /*****************************   AD Table  *****************************/

    /**
     * 添加广告数据
     * @param ad 广告对象
     */
    public void addAd(ModelAd ad){
        // The id is taken from the ad as-is, so the caller decides the stored F_ID.
        int id = ad.getId();
        String title = ad.getTitle();
        String image = ad.getImage();
        int type = ad.getType();
        String url = ad.getUrl();
        String content = ad.getContent();
        // Values are spliced into the SQL text. Escaped strings have their single quotes doubled,
        // so a title Tom's becomes 'Tom''s'. The type is quoted, and the CHAR(1) column keeps it
        // as text; getAdList reads it back with getInt.
        String sql = "insert into " + TABLE_AD 
                + "(" + FIELD_AD_ID + "," + FIELD_AD_TITLE + "," + FIELD_AD_TYPE +"," + FIELD_AD_IMAGE +"," +
        		FIELD_AD_URL + "," + FIELD_AD_CONTENT + "," + FIELD_EXPIRE_TIME + ")" 
                + "values(" + id + ",'" + escape(title) + "','" + type + "','" + escape(image) + "','"+escape(url)+"','"+escape(content)+"','"+ad.getExpireTime()+"'" + ")";
        // Logs the full statement, values included.
        Log.d("**insert ad**", sql);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(sql);
        // The handle is closed after every write, so each call opens the database again through
        // the helper.
        db.close();
    }
    
    /**
     * 删除广告数据
     */
    public void deleteAd(){
        // Removes every ad row with no filter; addAd calls after it start from an empty table.
        String sql = "delete from " + TABLE_AD;
        Log.d("**delete all ad**", sql);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }
    
    /**
     * 获取广告列表
     * @return 广告列表
     */
    public List<ModelAd> getAdList(){
        // Returns null when the table is empty, otherwise one ModelAd per row in the order SQLite
        // returns them, with columns found by name.
        Cursor cur = null;
        List<ModelAd> list = null;
        String sql = "select * from " + TABLE_AD ;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        cur = db.rawQuery(sql, null);
        try
        {
            if(cur != null && cur.getCount() > 0)
            {
                list = new ArrayList<ModelAd>();
                while(cur.moveToNext())
                {
                    ModelAd ad = new ModelAd();
                    ad.setTitle(cur.getString(cur.getColumnIndex(FIELD_AD_TITLE)));
                    ad.setImage(cur.getString(cur.getColumnIndex(FIELD_AD_IMAGE)));
                    ad.setType(cur.getInt(cur.getColumnIndex(FIELD_AD_TYPE)));
                    ad.setUrl(cur.getString(cur.getColumnIndex(FIELD_AD_URL)));
                    ad.setContent(cur.getString(cur.getColumnIndex(FIELD_AD_CONTENT)));
                    ad.setId(cur.getInt(cur.getColumnIndex(FIELD_AD_ID)));
                    ad.setExpireTime(cur.getString(cur.getColumnIndex(FIELD_EXPIRE_TIME)));
                    list.add(ad);
                }
            }            
        }
        finally
        {
            // The finally block closes the cursor and database even when mapping a row throws.
            if(cur != null)
               cur.close();
            db.close();
        }

        return list;
    }
    
    /*****************************   Test Table  *****************************/
    
    /**
     * 添加一键硬件检测数据
     * @param test 测试数据
     * @return 测试数据的数据库编号
     */
    public int addOneKeyTest(ModelOneKeyHardwareTest test){
        // Inserts one test run and returns its new id, or 0 if the follow-up query finds no row.
        String time = test.getTestTime();
        String model = test.getModel();
        String imei = test.getImei();
        String fwVersion = test.getFwVersion();
        String remark = test.getRemark();
        int number = test.getTestNumber();         
        // F_ID is given as NULL so AUTOINCREMENT assigns it. The number is inserted as a quoted
        // string, and the INTEGER column converts '3' to 3.
        String sql = "insert into " + TABLE_ONE_KEY_TEST 
                + "(" + FIELD_TEST_ID + ","  + FIELD_TEST_TIME + "," 
                + FIELD_TEST_MODEL +"," + FIELD_TEST_IMEI +"," + FIELD_TEST_FW_VERSION 
                + "," + FIELD_TEST_REMARK + "," + FIELD_TEST_NUMBER + ")" 
                + "values(" + "NULL" + ",'" + escape(time) + "','" + escape(model) + "','"  + escape(imei) + "','"
                                        + escape(fwVersion) + "','" + escape(remark) + "','" + number + "'" + ")";
        Log.d("**insert one key test**", sql);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(sql);
        
        int id = 0;
        // The new id is read back as the highest F_ID in the table. After runs 1 to 5, a new
        // insert gets 6 and this returns 6, even if run 5 had been deleted, because AUTOINCREMENT
        // does not reuse ids.
        sql = "select " + FIELD_TEST_ID + " from " + TABLE_ONE_KEY_TEST + 
                    " order by " + FIELD_TEST_ID + " desc limit 1";
        db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery(sql, null);
        try {
        	if(cur != null && cur.getCount() > 0){
        		cur.moveToFirst();
        		id = cur.getInt(cur.getColumnIndex(FIELD_TEST_ID));
        	}
		} finally {
			if(cur != null)
				cur.close();
		}
        // The cursor is closed first, then the database, after the id has been read.
        db.close();
        return id;
    }
    
    /**
     * 获取一键硬件检测数据集合
     * @return 一键硬件检测数据集合
     */
    public List<ModelOneKeyHardwareTest> getTestList(){
        // Lists all runs newest first. The lower-case f_id in ORDER BY still names F_ID because
        // SQLite column names ignore case. Returns null when there are no runs.
        Cursor cur = null;
        List<ModelOneKeyHardwareTest> list = null;
        String sql = "select * from " + TABLE_ONE_KEY_TEST + " order by f_id desc";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        cur = db.rawQuery(sql, null);
        try
        {
            if(cur != null && cur.getCount() > 0)
            {
                list = new ArrayList<ModelOneKeyHardwareTest>();
                while(cur.moveToNext())
                {
                    ModelOneKeyHardwareTest test = new ModelOneKeyHardwareTest();
                    test.setId(cur.getInt(cur.getColumnIndex(FIELD_TEST_ID)));
                    test.setTestTime(cur.getString(cur.getColumnIndex(FIELD_TEST_TIME)));
                    test.setModel(cur.getString(cur.getColumnIndex(FIELD_TEST_MODEL)));
                    test.setImei(cur.getString(cur.getColumnIndex(FIELD_TEST_IMEI)));
                    test.setFwVersion(cur.getString(cur.getColumnIndex(FIELD_TEST_FW_VERSION)));
                    test.setRemark(cur.getString(cur.getColumnIndex(FIELD_TEST_REMARK)));
                    test.setTestNumber(cur.getInt(cur.getColumnIndex(FIELD_TEST_NUMBER)));
                    list.add(test);
                }
            }            
        }
        finally
        {
            if(cur != null)
               cur.close();
            db.close();
        }

        return list;
    }
    
    /**
     * 根据编号获取一键硬件检测数据
     * @param testId 编号
     * @return 一键硬件检测数据
     */
    public ModelOneKeyHardwareTest getTest(int testId){
    	// Returns the run whose F_ID equals testId, or null when none matches. Only the first row
    	// is read, which is enough because F_ID is the primary key.
    	Cursor cur = null;
    	ModelOneKeyHardwareTest test = null;
    	
    	String sql = "select * from " + TABLE_ONE_KEY_TEST + 
    			" where " + FIELD_TEST_ID + "=" + testId;
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	cur = db.rawQuery(sql, null);
    	try {
    		if(cur != null && cur.getCount() > 0){
    			cur.moveToFirst();
    			test = new ModelOneKeyHardwareTest();
    			test.setId(cur.getInt(cur.getColumnIndex(FIELD_TEST_ID)));
    			test.setTestTime(cur.getString(cur.getColumnIndex(FIELD_TEST_TIME)));
    			test.setModel(cur.getString(cur.getColumnIndex(FIELD_TEST_MODEL)));
    			test.setImei(cur.getString(cur.getColumnIndex(FIELD_TEST_IMEI)));
    			test.setFwVersion(cur.getString(cur.getColumnIndex(FIELD_TEST_FW_VERSION)));
    			test.setRemark(cur.getString(cur.getColumnIndex(FIELD_TEST_REMARK)));
    			test.setTestNumber(cur.getInt(cur.getColumnIndex(FIELD_TEST_NUMBER)));
    		}
    	} finally {
    		if(cur != null)
    			cur.close();
    		db.close();
    	}
    	
    	return test;
    }
    
    /**
     * 删除特定编号的检测数据
     * @param id 测试数据编号
     */
    public void deleteOneKeyTest(int id){
        // Deletes the run and then every item whose F_TEST_ID equals the same id, both on one
        // handle. An id with no rows changes nothing in either table.
        String sql = "delete from " + TABLE_ONE_KEY_TEST + " WHERE " + FIELD_TEST_ID + "=" + id ;
        Log.d("**delete one key test " + id + "**", sql);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(sql);
        sql = "delete from " + TABLE_ONE_KEY_TEST_ITEM + " WHERE " + FIELD_TEST_ID_FOR_ITEM + "=" + id ;
        db.execSQL(sql);
        Log.d("**delete one key test item " + id + "**", sql);
        db.close();
    }
    
    /**
     * 添加一键硬件检测项数据
     * @param item 测试项数据
     */
    public void addOneKeyTestItem(ModelHardwareTestItem item){
        // testId should be the value returned by addOneKeyTest, because getTestItems and
        // deleteOneKeyTest find items by it.
        int testId = item.getTestId();
        int iconId = item.getIconId();
        String name = item.getName();
        String result = item.getResult();
        String remark = item.getRemark();
        // F_ID is left NULL for AUTOINCREMENT. testId and iconId are quoted and stored as integers
        // by the INTEGER columns, and the three text fields are escaped.
        String sql = "insert into " + TABLE_ONE_KEY_TEST_ITEM 
                + "(" + FIELD_TEST_ITEM_ID + ","  
                + FIELD_TEST_ID_FOR_ITEM + "," 
                + FIELD_TEST_ICON_ID + ","
                + FIELD_TEST_ITEM_NAME + ","
                + FIELD_TEST_ITEM_RESULT + ","
                + FIELD_TEST_ITEM_REMARK + ")" 
                + "values(" + "NULL" + ",'" 
                + testId + "','" 
                + iconId + "','"
                + escape(name) + "','"
                + escape(result) + "','"
                + escape(remark) + "')";
        Log.d("**insert one key test item**", sql);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }
    
    /**
     * 获取一键硬件检测数据中的测试项目集合
     * @param testId 测试数据编号
     * @return 一键硬件检测数据中的测试项目集合
     */
    public List<ModelHardwareTestItem> getTestItems(int testId){
        // Returns the items of one run in ascending F_ID, which is the order they were inserted,
        // or null when the run has none.
        Cursor cur = null;
        List<ModelHardwareTestItem> list = null;
        String sql = "select * from " + TABLE_ONE_KEY_TEST_ITEM 
                + " where f_test_id=" + testId + " order by f_id";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        cur = db.rawQuery(sql, null);
        try
        {
            if(cur != null && cur.getCount() > 0)
            {
                list = new ArrayList<ModelHardwareTestItem>();
                while(cur.moveToNext())
                {
                    ModelHardwareTestItem item = new ModelHardwareTestItem();
                    item.setId(cur.getInt(cur.getColumnIndex(FIELD_TEST_ITEM_ID)));
                    // The test id is set from the argument rather than read from the row; the
                    // WHERE clause guarantees they are equal.
                    item.setTestId(testId);
                    item.setIconId(cur.getInt(cur.getColumnIndex(FIELD_TEST_ICON_ID)));
                    item.setName(cur.getString(cur.getColumnIndex(FIELD_TEST_ITEM_NAME)));
                    item.setResult(cur.getString(cur.getColumnIndex(FIELD_TEST_ITEM_RESULT)));
                    item.setRemark(cur.getString(cur.getColumnIndex(FIELD_TEST_ITEM_REMARK)));
                    list.add(item);
                }
            }            
        }
        finally
        {
            if(cur != null)
               cur.close();
            db.close();
        }

        return list;
    }
    
    /*****************************   Home Pics Table  *****************************/

    
    /**
     * 添加首页广告图片数据
     * @param pic 广告图片数据
     */
    public void addHomePic(ModelHomePic pic){
        // The caller's id is written into the INTEGER PRIMARY KEY column. An id already in the
        // table makes execSQL throw a constraint error instead of replacing the row.
        int id = pic.getId();
        String title = pic.getTitle();
        String fileName = pic.getFileName();
        int type = pic.getType();
        String link = pic.getLink();
        String sql = "insert into " + TABLE_HOME_PIC 
                + "(" + FIELD_PIC_ID + "," + FIELD_PIC_TITLE + "," + FIELD_PIC_TYPE + "," 
                      +  FIELD_PIC_FILE_NAME + "," + FIELD_PIC_LINK + " )" 
                + "values(" + id + ",'" + escape(title) + "','" + type + "','" + escape(fileName) 
                        + "','"+escape(link)+"'" + ")";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }
    
    /**
     * 删除首页应用推荐广告图片数据
     */
    public void deleteHomeApp(){
        // Removes only rows of type HOME_PIC_TYPE_APP; evaluation pictures stay.
        String sql = "delete from " + TABLE_HOME_PIC + " where " 
                + FIELD_PIC_TYPE + "=" + HOME_PIC_TYPE_APP;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }
    
    /**
     * 删除首页评测前瞻广告图片数据
     */    
    public void deleteHomeEvaluation(){
        // Removes only rows of type HOME_PIC_TYPE_EVALUATION; app pictures stay.
        String sql = "delete from " + TABLE_HOME_PIC + " where " 
                + FIELD_PIC_TYPE + "=" + HOME_PIC_TYPE_EVALUATION;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }
    
    /**
     * 获取首页应用推荐广告图片列表
     * @return 首页应用推荐广告图片列表
     */
    public List<ModelRecommendApp> getHomeAppList(){
        // Reads app-type pictures with the highest F_ID first. The file name goes into image and
        // F_LINK is not read. Returns null when there are none.
        Cursor cur = null;
        List<ModelRecommendApp> list = null;
        String sql = "select * from " + TABLE_HOME_PIC + " where " 
                + FIELD_PIC_TYPE + "=" + HOME_PIC_TYPE_APP
                + " order by " + FIELD_PIC_ID + " DESC";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        cur = db.rawQuery(sql, null);
        try
        {
            if(cur != null && cur.getCount() > 0)
            {
                list = new ArrayList<ModelRecommendApp>();
                while(cur.moveToNext())
                {
                    ModelRecommendApp app = new ModelRecommendApp();
                    app.setTitle(cur.getString(cur.getColumnIndex(FIELD_PIC_TITLE)));
                    app.setId(cur.getInt(cur.getColumnIndex(FIELD_PIC_ID)));
                    app.setImage(cur.getString(cur.getColumnIndex(FIELD_PIC_FILE_NAME)));
                    list.add(app);
                }
            }            
        }
        finally
        {
            if(cur != null)
               cur.close();
            db.close();
        }

        return list;
    }

    /**
     * 获取首页评测前瞻广告图片列表
     * @return 首页评测前瞻广告图片列表
     */
    public List<ModelEvaluation> getHomeEvaluationList(){
        // Reads evaluation-type pictures, putting F_LINK into url and the file name into image.
        // There is no ORDER BY, so the row order is whatever SQLite returns. Returns null when
        // there are none.
        Cursor cur = null;
        List<ModelEvaluation> list = null;
        String sql = "select * from " + TABLE_HOME_PIC + " where " 
                + FIELD_PIC_TYPE + "=" + HOME_PIC_TYPE_EVALUATION;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        cur = db.rawQuery(sql, null);
        try
        {
            if(cur != null && cur.getCount() > 0)
            {
                list = new ArrayList<ModelEvaluation>();
                while(cur.moveToNext())
                {
                    ModelEvaluation evaluation = new ModelEvaluation();
                    evaluation.setTitle(cur.getString(cur.getColumnIndex(FIELD_PIC_TITLE)));
                    evaluation.setUrl(cur.getString(cur.getColumnIndex(FIELD_PIC_LINK)));
                    evaluation.setId(cur.getInt(cur.getColumnIndex(FIELD_PIC_ID)));
                    evaluation.setImage(cur.getString(cur.getColumnIndex(FIELD_PIC_FILE_NAME)));
                    list.add(evaluation);
                }
            }            
        }
        finally
        {
            if(cur != null)
               cur.close();
            db.close();
        }

        return list;
    }
    
    /**
     * Holds the schema. SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the
     * stored version is below DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * A new database gets all four tables at once, in the same layout that the upgrade steps
         * produce for version 4.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	// No primary key here, so addAd can store any caller id, repeats included.
        	db.execSQL("CREATE TABLE " + TABLE_AD + " ("
                    + FIELD_AD_ID + " INTEGER, "
                    + FIELD_AD_TITLE + " NVARCHAR(50), "
                    + FIELD_AD_TYPE + " CHAR(1), "
                    + FIELD_AD_URL + " NVARCHAR(100), "
                    + FIELD_AD_IMAGE + " NVARCHAR(50), "
                    + FIELD_EXPIRE_TIME + " NVARCHAR(50), "
                    + FIELD_AD_CONTENT + " VARCHAR(50)" + ");");
        	
        	db.execSQL("CREATE TABLE " + TABLE_ONE_KEY_TEST + " ("
                    + FIELD_TEST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FIELD_TEST_TIME + " NVARCHAR(50), "
                    + FIELD_TEST_MODEL + " NVARCHAR(50), "
                    + FIELD_TEST_IMEI + " NVARCHAR(50), "
                    + FIELD_TEST_FW_VERSION + " NVARCHAR(100), "
                    + FIELD_TEST_NUMBER + " INTEGER, "
                    + FIELD_TEST_REMARK + " NVARCHAR(100)" + ");");
        	
        	
        	db.execSQL("CREATE TABLE " + TABLE_ONE_KEY_TEST_ITEM + " ("
                    + FIELD_TEST_ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FIELD_TEST_ID_FOR_ITEM + " INTEGER, "
                    + FIELD_TEST_ICON_ID + " INTEGER, "
                    + FIELD_TEST_ITEM_NAME + " NVARCHAR(50), "
                    + FIELD_TEST_ITEM_RESULT + " NVARCHAR(50), "
                    + FIELD_TEST_ITEM_REMARK + " NVARCHAR(100)" + ");");
        	
        	
            db.execSQL("CREATE TABLE " + TABLE_HOME_PIC + " ("
                    + FIELD_PIC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FIELD_PIC_TYPE + " INTEGER, "
                    + FIELD_PIC_LINK + " NVARCHAR(500), "
                    + FIELD_PIC_FILE_NAME + " NVARCHAR(50), "
                    + FIELD_PIC_TITLE + " NVARCHAR(50)" + ");");
        }

        /**
         * Upgrade steps run in order and depend on the versions. Going from 2 to 4 runs all three
         * steps: the test tables, rebuilding the ad table, and the home-picture table. Going from
         * 3 to 4 skips the first step.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs for any upgrade from a version before 3, which had no test tables. Exceptions
			// are printed and swallowed, so a table that already exists does not abort the upgrade.
			if (oldVersion < 3) {
				try {
					db.execSQL("CREATE TABLE " + TABLE_ONE_KEY_TEST + " ("
							+ FIELD_TEST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ FIELD_TEST_TIME + " NVARCHAR(50), "
							+ FIELD_TEST_MODEL + " NVARCHAR(50), "
							+ FIELD_TEST_IMEI + " NVARCHAR(50), "
							+ FIELD_TEST_FW_VERSION + " NVARCHAR(100), "
							+ FIELD_TEST_NUMBER + " INTEGER, "
							+ FIELD_TEST_REMARK + " NVARCHAR(100)" + ");");

					db.execSQL("CREATE TABLE " + TABLE_ONE_KEY_TEST_ITEM + " ("
							+ FIELD_TEST_ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ FIELD_TEST_ID_FOR_ITEM + " INTEGER, "
							+ FIELD_TEST_ICON_ID + " INTEGER, "
							+ FIELD_TEST_ITEM_NAME + " NVARCHAR(50), "
							+ FIELD_TEST_ITEM_RESULT + " NVARCHAR(50), "
							+ FIELD_TEST_ITEM_REMARK + " NVARCHAR(100)" + ");");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        	// For a target of 4, the ad table is dropped and created again, so every stored ad is
        	// lost. The drop has no IF EXISTS and no catch, so it needs T_AD to be present or the
        	// upgrade throws.
        	if(newVersion == 4){
        		db.execSQL("DROP TABLE " + TABLE_AD + ";");
        		db.execSQL("CREATE TABLE " + TABLE_AD + " ("
                        + FIELD_AD_ID + " INTEGER, "
                        + FIELD_AD_TITLE + " NVARCHAR(50), "
                        + FIELD_AD_TYPE + " CHAR(1), "
                        + FIELD_AD_URL + " NVARCHAR(100), "
                        + FIELD_AD_IMAGE + " NVARCHAR(50), "
                        + FIELD_EXPIRE_TIME + " NVARCHAR(50), "
                        + FIELD_AD_CONTENT + " VARCHAR(50)" + ");");
        	}
            // Runs on every upgrade, whatever the old and new versions are. The constructor may
            // have created the table already; that failure is printed and the upgrade goes on.
            try {
                db.execSQL("CREATE TABLE " + TABLE_HOME_PIC + " ("
                        + FIELD_PIC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + FIELD_PIC_TYPE + " INTEGER, "
                        + FIELD_PIC_LINK + " NVARCHAR(500), "
                        + FIELD_PIC_FILE_NAME + " NVARCHAR(50), "
                        + FIELD_PIC_TITLE + " NVARCHAR(50)" + ");");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 将单引号加倍，以便放入 SQL 字符串字面量；null 返回空字符串
     */
    private String escape(String str) {
       // Doubles each single quote so the result can sit inside a '...' SQL literal. For example
       // it's becomes it''s, which grows the string by one character per quote.
       if (str != null) {
    	   StringBuffer ret = new StringBuffer();
    	   for (int i = 0; i < str.length(); i++) {
    		   char c = str.charAt(i);
    		   if (c == '\'') {
    			   ret.append('\'');
    		   }
    		   ret.append(c);
    	   }
           return ret.toString();
       }
       // Null input becomes an empty string, so the column gets '' instead of SQL NULL.
       return "";
    }
}
