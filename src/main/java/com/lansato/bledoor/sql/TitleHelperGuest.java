/*
 * Maps title_guest onto TitleMapGuest through TitleHelper. The table has only the shared title
 * columns, so reading is just fill and writing is just values.
 */
package com.lansato.bledoor.sql;

import android.content.Context;
import android.database.Cursor;

import com.lansato.bledoor.sql.map.TitleMapGuest;

import java.util.ArrayList;

/**
 * Grants an owner gave me (title_guest).
 */
public class TitleHelperGuest {
    private static final String TABLE = "title_guest";

    public static ArrayList<TitleMapGuest> queryGuest(Context context, String username) {
        return TitleHelper.query(context, username, TABLE, new TitleHelper.Reader<TitleMapGuest>() {
            @Override
            public TitleMapGuest read(Cursor cursor) {
                // There are no extra columns: the shared fields are everything a guest row
                // carries.
                return TitleHelper.fill(new TitleMapGuest(), cursor);
            }
        });
    }

    public static boolean querySerialNumber(Context context, String username, String serialNumber) {
        return TitleHelper.exists(context, username, TABLE, serialNumber);
    }

    public static void deleteTitleMapGuest(Context context, String username, String serialNumber) {
        TitleHelper.delete(context, username, TABLE, serialNumber);
    }

    public static void insert(Context context, String username, TitleMapGuest map) {
        // Each call inserts a new row, even when the serial number is already stored.
        DatabaseHelper.db(context, username).insert(TABLE, null, TitleHelper.values(map));
    }
}
