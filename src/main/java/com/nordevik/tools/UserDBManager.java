/*
 * Keeps a SQLite table of accounts that logged in on this device, one row per name. Each call
 * opens the database through a new helper on the game activity's application context and closes it
 * before returning, so HYGameImp.init must have stored gameActivity first. addNormalUserInfo
 * inserts or replaces a row; getAllUserInfo and checkTableIsEmpty read the table back.
 */
package com.nordevik.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordevik.utils.HYGameSettings;
import com.nordevik.utils.HYGameUserInfo;

import java.util.ArrayList;
import java.util.List;

/*
* 本机登录过的账号数据库
* */
public class UserDBManager {

    public static UserDBManager model = null;

    public static UserDBManager getInstance() {
        if (model == null)
            model = new UserDBManager();

        return model;
    }

    private static final String TABLE = "hy_user_info";

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, "hy_user.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // name is the primary key, so one row per account; login_time holds
            // System.currentTimeMillis.
            db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, password TEXT, flag TEXT, is_bind_phone TEXT, is_phone TEXT, is_identity TEXT, login_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /*
    * 数据库跟随游戏Activity所在的应用
    * */
    private SQLiteDatabase open() {
        return new DBHelper(HYGameSettings.instance().gameActivity.getApplicationContext()).getWritableDatabase();
    }

    public boolean checkTableIsEmpty() {
        SQLiteDatabase db = open();
        try {
            // queryNumEntries counts all rows; true only when there are none.
            return DatabaseUtils.queryNumEntries(db, TABLE) == 0;
        } finally {
            db.close();
        }
    }

    public List<HYGameUserInfo> getAllUserInfo() {
        List<HYGameUserInfo> list = new ArrayList<>();
        SQLiteDatabase db = open();
        // Without ORDER BY the row order is unspecified; HYGameUserInfo.compareTo gives a
        // most-recent-first order when the list is sorted. Columns are read by index in projection
        // order: 0 name, 1 password, 2 login_time.
        try (Cursor cursor = db.query(TABLE, new String[]{"name", "password", "login_time"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                list.add(new HYGameUserInfo(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
            }
        } finally {
            db.close();
        }
        return list;
    }

    /*
    * 保存登录账号，已有的账号更新信息和登录时间
    * */
    public void addNormalUserInfo(String name, String password, String flag, String isBindPhone, String isPhone, String isIdentity) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("password", password);
        values.put("flag", flag);
        values.put("is_bind_phone", isBindPhone);
        values.put("is_phone", isPhone);
        values.put("is_identity", isIdentity);
        values.put("login_time", System.currentTimeMillis());
        SQLiteDatabase db = open();
        try {
            // CONFLICT_REPLACE replaces an existing row with the same name, so saving "abc" twice
            // leaves one row holding the later values and time.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }
}
