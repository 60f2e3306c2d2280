/*
 * Maps title_host onto TitleMapHost through TitleHelper. serialNumAdmin is the one column beyond
 * the shared ones; queryHost reads it and insert writes it.
 */
package com.lansato.bledoor.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lansato.bledoor.sql.map.TitleMapHost;

import java.util.ArrayList;

/**
 * Grants I gave visitors (title_host).
 */
public class TitleHelperHost {
    private static final String TABLE = "title_host";

    public static ArrayList<TitleMapHost> queryHost(Context context, String username) {
        return TitleHelper.query(context, username, TABLE, new TitleHelper.Reader<TitleMapHost>() {
            @Override
            public TitleMapHost read(Cursor cursor) {
                TitleMapHost map = TitleHelper.fill(new TitleMapHost(), cursor);
                // serialNumAdmin is read as a string, after the shared fields that fill has just
                // set.
                map.setSerialNumAdmin(cursor.getString(cursor.getColumnIndexOrThrow("serialNumAdmin")));
                return map;
            }
        });
    }

    public static boolean querySerialNumber(Context context, String username, String serialNumber) {
        return TitleHelper.exists(context, username, TABLE, serialNumber);
    }

    public static void deleteTitleMapHost(Context context, String username, String serialNumber) {
        TitleHelper.delete(context, username, TABLE, serialNumber);
    }

    public static void insert(Context context, String username, TitleMapHost map) {
        ContentValues values = TitleHelper.values(map);
        // serialNumAdmin goes in alongside the shared values, and _id is left to the table.
        values.put("serialNumAdmin", map.getSerialNumAdmin());
        DatabaseHelper.db(context, username).insert(TABLE, null, values);
    }
}
