/*
 * Stores the account's pending visit applications in wait_apply. insert writes every field of a
 * WaitToApplyMap except the id. queryWaitMaps reads all rows back in _id order, id included, and
 * deleteWaitToApply removes one row by that id. The id read back is therefore the handle a caller
 * keeps in order to delete a row later.
 */
package com.lansato.bledoor.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lansato.bledoor.sql.map.WaitToApplyMap;

import java.util.ArrayList;

/**
 * Applications waiting for my approval (table wait_apply), keyed by their local _id.
 */
public class WaitToApplyHelper {
    private static final String TABLE = "wait_apply";

    public static ArrayList<WaitToApplyMap> queryWaitMaps(Context context, String username) {
        ArrayList<WaitToApplyMap> maps = new ArrayList<WaitToApplyMap>();
        // All columns and all rows are read, with no filter by visitor or time.
        Cursor c = DatabaseHelper.db(context, username).query(TABLE, null, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                WaitToApplyMap map = new WaitToApplyMap();
                map.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
                map.setVisitorUsername(c.getString(c.getColumnIndexOrThrow("visitorUsername")));
                map.setStartTime(c.getLong(c.getColumnIndexOrThrow("startTime")));
                map.setEndTime(c.getLong(c.getColumnIndexOrThrow("endTime")));
                map.setNumberOfPeople(c.getInt(c.getColumnIndexOrThrow("numberOfPeople")));
                map.setAddrType(c.getInt(c.getColumnIndexOrThrow("addrType")));
                map.setAddr(c.getString(c.getColumnIndexOrThrow("addr")));
                map.setRemark(c.getString(c.getColumnIndexOrThrow("remark")));
                map.setTime(c.getString(c.getColumnIndexOrThrow("time")));
                maps.add(map);
            }
        } finally {
            c.close();
        }
        return maps;
    }

    /** Deletes the application with this local id. */
    public static void deleteWaitToApply(Context context, String username, String serialNum) {
        // serialNum is matched against _id, not against a serial number column. Passing "7"
        // deletes the row whose _id is 7; with no match, nothing is deleted.
        DatabaseHelper.db(context, username).delete(TABLE, "_id = ?", new String[]{String.valueOf(serialNum)});
    }

    public static void insert(Context context, String username, WaitToApplyMap map) {
        // No id is put, so the new row's _id comes from the table and is seen only through
        // queryWaitMaps.
        ContentValues v = new ContentValues();
        v.put("visitorUsername", map.getVisitorUsername());
        v.put("startTime", map.getStartTime());
        v.put("endTime", map.getEndTime());
        v.put("numberOfPeople", map.getNumberOfPeople());
        v.put("addrType", map.getAddrType());
        v.put("addr", map.getAddr());
        v.put("remark", map.getRemark());
        v.put("time", map.getTime());
        DatabaseHelper.db(context, username).insert(TABLE, null, v);
    }
}
