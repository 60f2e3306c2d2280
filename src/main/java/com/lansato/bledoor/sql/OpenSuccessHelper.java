/*
 * Keeps a per-account record of doors opened over Bluetooth, one row per MAC address with its
 * name, door id and running open count. Every call opens the account's database through
 * DatabaseHelper.db with the same context and username, so rows written under one username are
 * seen only by calls passing that username. All the lookups go through first, which returns one
 * column of the earliest matching row. recordOpen builds on getCount to turn each open into either
 * a new row or a higher count on an existing one.
 */
package com.lansato.bledoor.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lansato.bledoor.sql.map.OpenSuccessMap;

import java.util.ArrayList;

/**
 * Doors this account has opened over Bluetooth (table open_success), keyed by their MAC address.
 */
public class OpenSuccessHelper {
    private static final String TABLE = "open_success";

    /**
     * Returns the requested column of the first row, by ascending _id, whose where column equals
     * value. It returns null when no row matches or the stored value is NULL. The cursor is closed
     * in finally even if reading throws.
     */
    private static String first(Context context, String username, String column, String where, String value) {
        Cursor c = DatabaseHelper.db(context, username).query(TABLE, new String[]{column}, where + " = ?",
                new String[]{String.valueOf(value)}, null, null, "_id");
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static String queryMac(Context context, String username, String doorId) {
        return first(context, username, "address", "door_id", doorId);
    }

    public static String queryName(Context context, String username, String mac) {
        return first(context, username, "name", "address", mac);
    }

    public static String queryDoorId(Context context, String username, String mac) {
        return first(context, username, "door_id", "address", mac);
    }

    /** How often the door was opened; 0 for a door never opened. */
    public static int getCount(Context context, String username, String mac) {
        String count = first(context, username, "count", "address", mac);
        // A missing row gives null and so 0; a stored 5 comes back as the string "5" and parses to
        // 5.
        return count == null ? 0 : Integer.parseInt(count);
    }

    public static void changeName(Context context, String username, String mac, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // This only renames an existing row; when no row has this address, nothing is written.
        DatabaseHelper.db(context, username).update(TABLE, values, "address = ?", new String[]{mac});
    }

    /** Records an open: a new door is added, a known one counts one more. */
    public static void recordOpen(Context context, String username, String name, String mac, String doorId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("door_id", doorId);
        // The count is read before writing: a door opened twice before gets 2 + 1 = 3, and an
        // unknown door gets 0 + 1 = 1.
        values.put("count", getCount(context, username, mac) + 1);
        // The update affects zero rows only when no row has this address. Only then is the address
        // added and a row inserted, so a known door keeps a single row.
        if (DatabaseHelper.db(context, username).update(TABLE, values, "address = ?", new String[]{mac}) == 0) {
            values.put("address", mac);
            DatabaseHelper.db(context, username).insert(TABLE, null, values);
        }
    }

    public static ArrayList<OpenSuccessMap> queryOpenSuccessMaps(Context context, String username) {
        ArrayList<OpenSuccessMap> maps = new ArrayList<OpenSuccessMap>();
        Cursor c = DatabaseHelper.db(context, username).query(TABLE, null, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                OpenSuccessMap map = new OpenSuccessMap();
                map.setName(c.getString(c.getColumnIndexOrThrow("name")));
                map.setAddress(c.getString(c.getColumnIndexOrThrow("address")));
                map.setDoor_id(c.getString(c.getColumnIndexOrThrow("door_id")));
                map.setCount(c.getInt(c.getColumnIndexOrThrow("count")));
                maps.add(map);
            }
        } finally {
            c.close();
        }
        return maps;
    }
}
