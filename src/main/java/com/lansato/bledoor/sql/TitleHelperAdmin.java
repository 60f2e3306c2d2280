/*
 * Maps the title_admin table onto TitleMapAdmin by way of TitleHelper. The table's own startTime
 * and endTime columns are added on both the read side and the write side.
 */
package com.lansato.bledoor.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lansato.bledoor.sql.map.TitleMapAdmin;

import java.util.ArrayList;

/**
 * Grants a manager gave me (title_admin).
 */
public class TitleHelperAdmin {
    private static final String TABLE = "title_admin";

    public static ArrayList<TitleMapAdmin> queryAdmin(Context context, String username) {
        return TitleHelper.query(context, username, TABLE, new TitleHelper.Reader<TitleMapAdmin>() {
            @Override
            public TitleMapAdmin read(Cursor cursor) {
                // fill sets the shared columns first; the two times are then read as longs from
                // the columns only this table has.
                TitleMapAdmin map = TitleHelper.fill(new TitleMapAdmin(), cursor);
                map.setStartTime(cursor.getLong(cursor.getColumnIndexOrThrow("startTime")));
                map.setEndTime(cursor.getLong(cursor.getColumnIndexOrThrow("endTime")));
                return map;
            }
        });
    }

    public static boolean querySerialNumber(Context context, String username, String serialNumber) {
        return TitleHelper.exists(context, username, TABLE, serialNumber);
    }

    public static void deleteTitleMapAdmin(Context context, String username, String serialNumber) {
        TitleHelper.delete(context, username, TABLE, serialNumber);
    }

    /**
     * Nothing here calls querySerialNumber first, so inserting the same serial number twice leaves
     * two rows.
     */
    public static void insert(Context context, String username, TitleMapAdmin map) {
        ContentValues values = TitleHelper.values(map);
        values.put("startTime", map.getStartTime());
        values.put("endTime", map.getEndTime());
        DatabaseHelper.db(context, username).insert(TABLE, null, values);
    }
}
