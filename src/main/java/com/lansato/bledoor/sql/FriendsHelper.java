/*
 * Stores an account's friends in that account's database and reads them back either one account at
 * a time or as the whole list. replaceFriends is the only writer, and it always writes the whole
 * list.
 */
package com.lansato.bledoor.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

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
            // When several rows match, the first one the cursor yields gives the name.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The friends as account to name, in the order they were stored. */
    public static LinkedHashMap<String, String> queryFriends(Context context, String username) {
        LinkedHashMap<String, String> friends = new LinkedHashMap<String, String>();
        Cursor c = DatabaseHelper.db(context, username).query(TABLE, new String[]{"account", "name"}, null, null,
                null, null, "_id");
        try {
            while (c.moveToNext()) {
                // A repeated account keeps its first position but takes the later name.
                friends.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return friends;
    }

    /** Replaces the stored friends. */
    public static void replaceFriends(Context context, String username, Map<String, String> friends) {
        SQLiteDatabase db = DatabaseHelper.db(context, username);
        // The delete and the inserts run in one transaction. If anything throws, endTransaction
        // runs without setTransactionSuccessful, the work is rolled back and the old list stays.
        db.beginTransaction();
        try {
            // An empty map leaves the table empty.
            db.delete(TABLE, null, null);
            for (Map.Entry<String, String> friend : friends.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("account", friend.getKey());
                values.put("name", friend.getValue());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
