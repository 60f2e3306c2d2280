/*
 * Reads and writes rows of the door table in the per-account database that DatabaseHelper.db
 * returns, mapping each row to an AuthMsgMap column by column. All reads go through query, which
 * filters one column by a bound value and orders by _id, so the earliest stored record comes
 * first. Updates and deletes act on every row of a serial number at once. insert adds a row
 * without checking for duplicates, so a grant stored twice is returned twice.
 */
package com.lansato.bledoor.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lansato.bledoor.sql.map.AuthMsgMap;

import java.util.ArrayList;

/**
 * The door records of the grants (table door), keyed by the grant's serial number or the door id.
 */
public class AuthMsgHelper {
    private static final String TABLE = "door";

    /**
     * column is joined into the SQL text while value is bound through ?, so only fixed column
     * names may be passed as column.
     */
    private static ArrayList<AuthMsgMap> query(Context context, String username, String column, String value) {
        ArrayList<AuthMsgMap> maps = new ArrayList<AuthMsgMap>();
        Cursor c = DatabaseHelper.db(context, username).query(TABLE, null, column + " = ?",
                new String[]{value}, null, null, "_id");
        // The cursor is closed in finally even when a row fails to map.
        try {
            while (c.moveToNext()) {
                AuthMsgMap map = new AuthMsgMap();
                // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a
                // column, which ends the query.
                map.setSerialNumber(c.getString(c.getColumnIndexOrThrow("serialNumber")));
                map.setName(c.getString(c.getColumnIndexOrThrow("name")));
                map.setDoor_id(c.getString(c.getColumnIndexOrThrow("door_id")));
                map.setAuthMsg(c.getString(c.getColumnIndexOrThrow("authMsg")));
                map.setOpenNumber(c.getInt(c.getColumnIndexOrThrow("openNumber")));
                map.setUsedOpenNumber(c.getInt(c.getColumnIndexOrThrow("usedOpenNumber")));
                map.setGs_mac(c.getString(c.getColumnIndexOrThrow("gs_mac")));
                map.setSn(c.getString(c.getColumnIndexOrThrow("sn")));
                map.setEffective(c.getInt(c.getColumnIndexOrThrow("effective")));
                map.setRemote_able(c.getInt(c.getColumnIndexOrThrow("remote_able")));
                map.setQrcode_able(c.getInt(c.getColumnIndexOrThrow("qrcode_able")));
                map.setPwd_able(c.getInt(c.getColumnIndexOrThrow("pwd_able")));
                map.setFaceauth_able(c.getInt(c.getColumnIndexOrThrow("faceauth_able")));
                map.setBt_able(c.getInt(c.getColumnIndexOrThrow("bt_able")));
                map.setStartTime(c.getLong(c.getColumnIndexOrThrow("startTime")));
                map.setEndTime(c.getLong(c.getColumnIndexOrThrow("endTime")));
                map.setManagerUsername(c.getString(c.getColumnIndexOrThrow("managerUsername")));
                maps.add(map);
            }
        } finally {
            c.close();
        }
        return maps;
    }

    /** The door id of the record with this device serial (sn), or null. */
    public static String queryDoorId(Context context, String username, String sn) {
        ArrayList<AuthMsgMap> maps = query(context, username, "sn", sn);
        // When several rows share an sn, the one with the lowest _id decides.
        return maps.isEmpty() ? null : maps.get(0).getDoor_id();
    }

    public static ArrayList<AuthMsgMap> queryAuthMsg(Context context, String username, String serialNumber) {
        return query(context, username, "serialNumber", serialNumber);
    }

    /** The records of one door, from every grant. */
    public static ArrayList<AuthMsgMap> queryAuthMsg1(Context context, String username, String doorId) {
        return query(context, username, "door_id", doorId);
    }

    /** True when a door of the grant is unlimited (-1) or has opens left. */
    public static boolean havaOpenNum(Context context, String username, String serialNumber) {
        for (AuthMsgMap map : queryAuthMsg(context, username, serialNumber)) {
            // openNumber -1 means unlimited; otherwise opens remain while openNumber exceeds
            // usedOpenNumber. So 5 opens with 3 used gives true, 5 of 5 gives false, and a grant
            // with no rows gives false.
            if (map.getOpenNumber() == -1 || map.getOpenNumber() > map.getUsedOpenNumber()) {
                return true;
            }
        }
        return false;
    }

    /** Marks the grant's door records invalid. */
    public static void modifyInvalid(Context context, String username, String serialNumber) {
        // effective 0 makes BluetoothLeService.hello skip these records, because it accepts only
        // effective 1.
        updateStatus(context, username, serialNumber, 0);
    }

    /** Sets the effective value of the grant's door records. */
    public static void updateStatus(Context context, String username, String serialNumber, int effective) {
        ContentValues values = new ContentValues();
        values.put("effective", effective);
        // When no row has the serial number, the table is left as it was.
        DatabaseHelper.db(context, username).update(TABLE, values, "serialNumber = ?", new String[]{serialNumber});
    }

    public static void deleteAuthMsgHelper(Context context, String username, String serialNumber) {
        DatabaseHelper.db(context, username).delete(TABLE, "serialNumber = ?", new String[]{serialNumber});
    }

    public static void insert(Context context, String username, AuthMsgMap map) {
        ContentValues v = new ContentValues();
        v.put("serialNumber", map.getSerialNumber());
        v.put("name", map.getName());
        v.put("door_id", map.getDoor_id());
        v.put("authMsg", map.getAuthMsg());
        v.put("openNumber", map.getOpenNumber());
        v.put("usedOpenNumber", map.getUsedOpenNumber());
        v.put("gs_mac", map.getGs_mac());
        v.put("sn", map.getSn());
        v.put("effective", map.getEffective());
        v.put("remote_able", map.getRemote_able());
        v.put("qrcode_able", map.getQrcode_able());
        v.put("pwd_able", map.getPwd_able());
        v.put("faceauth_able", map.getFaceauth_able());
        v.put("bt_able", map.getBt_able());
        v.put("startTime", map.getStartTime());
        v.put("endTime", map.getEndTime());
        v.put("managerUsername", map.getManagerUsername());
        // Column names must match the door table created in DatabaseHelper.onCreate.
        DatabaseHelper.db(context, username).insert(TABLE, null, v);
    }
}
