package com.lansato.bledoor.sql;

import android.content.Context;
import android.database.Cursor;

/**
 * The account's friends (table friends): their account and name.
 */
public class FriendsHelper {
    private static final String TABLE = "friends";

    /** The friend's name for an account, or null. */
    public static String queryFriend(Context context, String username, String account) {
        Cursor c = DatabaseHelper.db(context, username).query(TABLE, new String[]{"name"}, "account = ?",
                new String[]{String.valueOf(account)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
