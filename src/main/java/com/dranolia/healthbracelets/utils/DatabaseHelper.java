/*
 * SQLite storage for the user profile and for hourly step and sleep rows. onCreate builds the
 * user, step and sleep tables. The int rows built by DataFactory are mapped to columns and keyed
 * by a formatTime string, giving one row per time string in each table. The insertOrUpdate methods
 * look the key up first, then either update, keeping the larger of old and new counts, or insert.
 * Query methods hand open cursors to the caller, while insert and update close the database after
 * each call.
 */
package com.dranolia.healthbracelets.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranolia.acode.ALog;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final boolean DEBUG = true;
    final String TAG = "DatabaseHelp";
    public static final String DATABASE_NAME = "/mnt/sdcard/HealthBracelets/database/data.db";
    
    public static final String TABLE_USER = "user";
    public static final String TABLE_USER_NAME = "name";
    public static final String TABLE_USER_SEX = "sex";
    public static final String TABLE_USER_AGE = "age";
    public static final String TABLE_USER_HEIGHT = "height";
    public static final String TABLE_USER_WEIGHT = "weight";
    public static final String TABLE_USER_STEPLENGTH = "steplength";
    
    public static final String TABLE_STEP = "step";
    public static final String TABLE_STEP_COUNT = "step";
    public static final String TABLE_STEP_CALORIE = "calorie";
    /**
     * time is the primary key of both the step and sleep tables and holds formatTime strings.
     */
    public static final String TABLE_STEP_TIME = "time";
    public static final String TABLE_STEP_STATE = "state";
    
    public static final String TABLE_SLEEP = "sleep";
    public static final String TABLE_SLEEP_SPORT_TEN = "sport_ten";
    public static final String TABLE_SLEEP_SPORT_ALL = "sport_all";
    public static final String TABLE_SLEEP_SHALLOW_TEN = "shallow_ten";
    public static final String TABLE_SLEEP_SHALLOW_ALL = "shallow_all";
    public static final String TABLE_SLEEP_DEEP_TEN = "deep_ten";
    public static final String TABLE_SLEEP_DEEP_ALL = "deep_all";
    public static final String TABLE_SLEEP_TIME = "time";
    public static final String TABLE_SLEEP_STATE = "state";

    public static final String TABLE_LOGS = "log";
    
    public static final int DATABASE_VERSION = 1;

    /**
     * Fixed DATABASE_NAME and version 1; the second constructor lets a caller choose name, factory
     * and version.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Exact match on one column: key is concatenated into the SQL while value is bound as an
     * argument, so key must be a column name. The caller closes the returned cursor.
     */
    public Cursor query(String key, String value, String table) {
        SQLiteDatabase database = this.getReadableDatabase();
        return database.query(table, null, key + " = ?", new String[] { value }, null, null, null);
    }
    
    /**
     * value is wrapped as "%value %", so a row matches only if the column contains value followed
     * by a space: for value ab, "x ab y" matches and "xab" does not.
     */
    public Cursor fuzzyQuery(String key, String value, String table) {
        SQLiteDatabase database = this.getReadableDatabase();
        return database.query(table, null, key + " LIKE ? ", new String[] {"%" + value + " %"}, null, null, null);
    }

    public Cursor query(String table) {
        SQLiteDatabase database = this.getReadableDatabase();
        return database.query(table, null, null, null, null, null, null);
    }

    /**
     * Closing after each write means the next getWritableDatabase call opens the database again.
     */
    public void insert(ContentValues values, String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(table, null, values);
        db.close();
    }

    /**
     * Returns the number of rows changed by SQLiteDatabase.update.
     */
    public int update(ContentValues values, String key, String value, String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        int id = db.update(table, values, key + "=?", new String[] { value });
        db.close();
        return id;
    }

    /**
     * Does nothing, so a higher DATABASE_VERSION leaves existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // User rows are keyed by name; the profile target has no column here.
        String sql_user = "CREATE TABLE " + TABLE_USER + " (" + 
                TABLE_USER_NAME + " TEXT PRIMARY KEY," + 
                TABLE_USER_SEX + " INTEGER, " + 
                TABLE_USER_AGE + " INTEGER," + 
                TABLE_USER_HEIGHT + " INTEGER," + 
                TABLE_USER_WEIGHT + " INTEGER," + 
                TABLE_USER_STEPLENGTH + "  INTEGER)";

        String sql_step = "CREATE TABLE " + TABLE_STEP + " (" + 
                TABLE_STEP_COUNT + " INTEGER," + 
                TABLE_STEP_CALORIE + " INTEGER, " + 
                TABLE_STEP_TIME + " DATETIME PRIMARY KEY," + 
                TABLE_STEP_STATE + " INTEGER)";

        String sql_sleep = "CREATE TABLE " + TABLE_SLEEP + " (" + 
                TABLE_SLEEP_SPORT_TEN + " INTEGER," + 
                TABLE_SLEEP_SPORT_ALL + " INTEGER, " + 
                TABLE_SLEEP_SHALLOW_TEN + " INTEGER, " +
                TABLE_SLEEP_SHALLOW_ALL + " INTEGER, " +
                TABLE_SLEEP_DEEP_TEN + " INTEGER, " +
                TABLE_SLEEP_DEEP_ALL + " INTEGER, " +
                TABLE_SLEEP_TIME + " DATETIME PRIMARY KEY," + 
                TABLE_SLEEP_STATE + " INTEGER)";
        
        db.execSQL(sql_user);
        db.execSQL(sql_step);
        db.execSQL(sql_sleep);
    }
    
    public void insertOrUpdateUser(User user)
    {
        ContentValues values=new ContentValues();
        values.put(TABLE_USER_NAME, user.getName());
        values.put(TABLE_USER_SEX, user.getSex());
        values.put(TABLE_USER_AGE, user.getAge());
        values.put(TABLE_USER_HEIGHT, user.getHeight());
        values.put(TABLE_USER_WEIGHT, user.getWeight());
        values.put(TABLE_USER_STEPLENGTH, user.getStepLength());
        // Updates the row with this name if one exists, otherwise inserts a new one.
        Cursor cursor = query(TABLE_USER_NAME, user.getName(), TABLE_USER);
        if(cursor.moveToFirst())
        {
            update(values, TABLE_USER_NAME, user.getName(), TABLE_USER);
        }
        else
        {
            this.insert(values, TABLE_USER);
        }
        cursor.close();
        
    }
    
    public void insertOrUpdateStep(int recorder[])
    {
        ALog.alog(TAG, TAG + " insertOrUpdateStep");
        // A row never filled by DataFactory still has 0 in year and month and is skipped. A filled
        // one cannot, since its year is a signed byte plus 2000.
        if(recorder[5] != 0 || recorder[6] != 0)
        {
            ContentValues values=new ContentValues();

            values.put(TABLE_STEP_COUNT, recorder[0]);
            values.put(TABLE_STEP_CALORIE, recorder[1]);
            values.put(TABLE_STEP_STATE, recorder[8]);
            // Key from year [5], month [6], day [7] and hour [3].
            String time = formatTime(recorder[5],recorder[6],recorder[7],recorder[3]);
            values.put(TABLE_STEP_TIME, time);
            Cursor cursor = this.query(TABLE_STEP_TIME, time, TABLE_STEP);
            if(cursor.moveToFirst())
            {
                ALog.alog(TAG, TAG + " insertOrUpdateStep update");
                int idx_count =cursor.getColumnIndex(TABLE_STEP_COUNT);
                int idx_calorie =cursor.getColumnIndex(TABLE_STEP_CALORIE);
                
                // For an existing hour the stored count and calorie can only grow, because the
                // larger of stored and new wins; state is simply replaced.
                values.put(TABLE_STEP_COUNT, Math.max(recorder[0], cursor.getInt(idx_count)));
                values.put(TABLE_STEP_CALORIE, Math.max(recorder[1], cursor.getInt(idx_calorie)));
                update(values, TABLE_STEP_TIME, time, TABLE_STEP);
            }
            else
            {
                ALog.alog(TAG, TAG + " insertOrUpdateStep insert");
                insert(values, TABLE_STEP);
            }
            cursor.close();
        }
    }
    
    public void insertOrUpdateSleep(int recorder[])
    {
        // Mirrors insertOrUpdateStep for sleep rows. Year and month at [9] and [10] decide whether
        // to store, the hour comes from [6], and the six duration columns keep the larger of
        // stored and new values.
        if(recorder[9] != 0 || recorder[10] != 0)
        {
            ContentValues values=new ContentValues();
            values.put(TABLE_SLEEP_SPORT_TEN, recorder[0]);
            values.put(TABLE_SLEEP_SPORT_ALL, recorder[1]);
            values.put(TABLE_SLEEP_SHALLOW_TEN, recorder[2]);
            values.put(TABLE_SLEEP_SHALLOW_ALL, recorder[3]);
            values.put(TABLE_SLEEP_DEEP_TEN, recorder[4]);
            values.put(TABLE_SLEEP_DEEP_ALL, recorder[5]);
            values.put(TABLE_SLEEP_STATE, recorder[8]);
            String time = formatTime(recorder[9],recorder[10],recorder[11],recorder[6]);
            values.put(TABLE_SLEEP_TIME, time);
            Cursor cursor = query(TABLE_SLEEP_TIME, time, TABLE_SLEEP);
            if(cursor.moveToFirst())
            {
                ALog.alog(TAG, TAG + " insertOrUpdateSleep update");
                int idx_sport_ten =cursor.getColumnIndex(TABLE_SLEEP_SPORT_TEN);
                int idx_sport_all =cursor.getColumnIndex(TABLE_SLEEP_SPORT_ALL);
                int idx_shallow_ten =cursor.getColumnIndex(TABLE_SLEEP_SHALLOW_TEN);
                int idx_shallow_all =cursor.getColumnIndex(TABLE_SLEEP_SHALLOW_ALL);
                int idx_deep_ten =cursor.getColumnIndex(TABLE_SLEEP_DEEP_TEN);
                int idx_deep_all =cursor.getColumnIndex(TABLE_SLEEP_DEEP_ALL);
                
                values.put(TABLE_SLEEP_SPORT_TEN, Math.max(recorder[0], cursor.getInt(idx_sport_ten)));
                values.put(TABLE_SLEEP_SPORT_ALL, Math.max(recorder[1], cursor.getInt(idx_sport_all)));
                values.put(TABLE_SLEEP_SHALLOW_TEN, Math.max(recorder[2], cursor.getInt(idx_shallow_ten)));
                values.put(TABLE_SLEEP_SHALLOW_ALL, Math.max(recorder[3], cursor.getInt(idx_shallow_all)));
                values.put(TABLE_SLEEP_DEEP_TEN, Math.max(recorder[4], cursor.getInt(idx_deep_ten)));
                values.put(TABLE_SLEEP_DEEP_ALL, Math.max(recorder[5], cursor.getInt(idx_deep_all)));
                update(values, TABLE_SLEEP_TIME, time, TABLE_SLEEP);
            }
            else
            {
                ALog.alog(TAG, TAG + " insertOrUpdateSleep insert");
                insert(values, TABLE_SLEEP);
            }
            cursor.close();
        }
    }
    
    String formatTime(int yyyy, int MM, int dd, int hh)
    {
        // No zero padding: month 3, day 7 and hour 9 give a string ending in "-3-7 9". Lookups
        // match only strings built the same way, so every caller keys rows through this method.
        return yyyy + "-" + MM + "-" + dd + " " + hh;
    }
}
