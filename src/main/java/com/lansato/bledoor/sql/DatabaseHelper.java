/*
 * Keeps one SQLiteOpenHelper per username in a static map, each on its own file named bledoor_
 * plus the username plus .db. It hands the writable database to the other helpers through db. The
 * schema is created in onCreate when a file is first opened, and three title tables share the
 * TITLE columns. getInstance is synchronized, so two threads never build two helpers for one
 * account.
 */
package com.lansato.bledoor.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * One database per account. Every table is keyed _id INTEGER PRIMARY KEY AUTOINCREMENT.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    /**
     * Cached helpers, one per username; an entry is replaced only when the application context
     * differs, and never removed.
     */
    private static final Map<String, DatabaseHelper> helpers = new HashMap<String, DatabaseHelper>();
    /**
     * Ends with a comma and a space, so the rest of the column list can follow directly.
     */
    private static final String KEY = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    private static final String TITLE = "serialNumber TEXT, authName TEXT, managerUsername TEXT, "
            + "managername TEXT, addrType INTEGER, addr TEXT, time TEXT";

    private final Context context;

    private DatabaseHelper(Context context, String username) {
        super(context, "bledoor_" + username + ".db", null, VERSION);
        this.context = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context, String username) {
        DatabaseHelper helper = helpers.get(username);
        // The helper holds the application context, so it is compared with the caller's
        // application context rather than with the caller itself. On a mismatch the old helper is
        // closed before it is replaced.
        if (helper == null || helper.context != context.getApplicationContext()) {
            if (helper != null) {
                helper.close();
            }
            helper = new DatabaseHelper(context.getApplicationContext(), username);
            helpers.put(username, helper);
        }
        return helper;
    }

    static SQLiteDatabase db(Context context, String username) {
        // getWritableDatabase creates the file and runs onCreate on first use.
        return getInstance(context, username).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // title_admin adds a time window to the shared columns, title_host adds serialNumAdmin,
        // and title_guest has the shared columns only.
        db.execSQL("CREATE TABLE title_admin (" + KEY + TITLE + ", startTime INTEGER, endTime INTEGER)");
        db.execSQL("CREATE TABLE title_guest (" + KEY + TITLE + ")");
        db.execSQL("CREATE TABLE title_host (" + KEY + TITLE + ", serialNumAdmin TEXT)");
        db.execSQL("CREATE TABLE door (" + KEY + "serialNumber TEXT, name TEXT, door_id TEXT, authMsg TEXT, "
                + "openNumber INTEGER, usedOpenNumber INTEGER, gs_mac TEXT, sn TEXT, effective INTEGER, "
                + "remote_able INTEGER, qrcode_able INTEGER, pwd_able INTEGER, faceauth_able INTEGER, "
                + "bt_able INTEGER, startTime INTEGER, endTime INTEGER, managerUsername TEXT)");
        db.execSQL("CREATE TABLE wait_apply (" + KEY + "visitorUsername TEXT, startTime INTEGER, endTime INTEGER, "
                + "numberOfPeople INTEGER, addrType INTEGER, addr TEXT, remark TEXT, time TEXT)");
        db.execSQL("CREATE TABLE open_success (" + KEY + "name TEXT, address TEXT, door_id TEXT, count INTEGER)");
        db.execSQL("CREATE TABLE friends (" + KEY + "account TEXT, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
