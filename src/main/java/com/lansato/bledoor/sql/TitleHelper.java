/*
 * Shared plumbing for the title_admin, title_guest and title_host helpers, which pass their own
 * table name into every call. Writing goes through values, which copies the common TitleMap
 * fields. Reading goes through query, which walks the table in _id order and hands each row to the
 * caller's Reader. A Reader calls fill first and then adds its table's own columns.
 */
package com.lansato.bledoor.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lansato.bledoor.sql.map.TitleMap;

import java.util.ArrayList;

/**
 * What the three title tables share: their common columns, lookup by serial number, delete.
 */
class TitleHelper {
    /**
     * Turns the cursor's current row into one map. query advances the cursor itself, so read
     * should only read the current row.
     */
    interface Reader<T extends TitleMap> {
        T read(Cursor cursor);
    }

    /**
     * The id is not copied, so an insert with these values gets its _id from the table, not from
     * the map.
     */
    static ContentValues values(TitleMap map) {
        ContentValues values = new ContentValues();
        values.put("serialNumber", map.getSerialNumber());
        values.put("authName", map.getAuthName());
        values.put("managerUsername", map.getManagerUsername());
        values.put("managername", map.getManagername());
        values.put("addrType", map.getAddrType());
        values.put("addr", map.getAddr());
        values.put("time", map.getTime());
        return values;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the table lacks any of these
     * columns.
     */
    static <T extends TitleMap> T fill(T map, Cursor cursor) {
        map.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        map.setSerialNumber(cursor.getString(cursor.getColumnIndexOrThrow("serialNumber")));
        map.setAuthName(cursor.getString(cursor.getColumnIndexOrThrow("authName")));
        map.setManagerUsername(cursor.getString(cursor.getColumnIndexOrThrow("managerUsername")));
        map.setManagername(cursor.getString(cursor.getColumnIndexOrThrow("managername")));
        map.setAddrType(cursor.getInt(cursor.getColumnIndexOrThrow("addrType")));
        map.setAddr(cursor.getString(cursor.getColumnIndexOrThrow("addr")));
        map.setTime(cursor.getString(cursor.getColumnIndexOrThrow("time")));
        return map;
    }

    static <T extends TitleMap> ArrayList<T> query(Context context, String username, String table, Reader<T> reader) {
        ArrayList<T> maps = new ArrayList<T>();
        // A null selection and null columns read every column of every row, oldest _id first.
        Cursor cursor = DatabaseHelper.db(context, username).query(table, null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                maps.add(reader.read(cursor));
            }
        } finally {
            cursor.close();
        }
        return maps;
    }

    /**
     * True when at least one row has this serial number. Inserts do not check this, so several
     * rows can share one serial number.
     */
    static boolean exists(Context context, String username, String table, String serialNumber) {
        Cursor cursor = DatabaseHelper.db(context, username).query(table, new String[]{"_id"},
                "serialNumber = ?", new String[]{serialNumber}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    static void delete(Context context, String username, String table, String serialNumber) {
        // Removes every row with this serial number, not just the first.
        DatabaseHelper.db(context, username).delete(table, "serialNumber = ?", new String[]{serialNumber});
    }
}
