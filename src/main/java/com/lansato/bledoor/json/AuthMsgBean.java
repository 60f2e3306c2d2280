/*
 * Holds one door's permissions and counters, read from a JSON object into final fields. optString,
 * optInt and optLong turn a missing or mistyped key into an empty string, 0 or 0L instead of an
 * error. The grant beans build their door lists through list(), and callers read the values only
 * through getters. The *_able flags and effective stay as the raw integers in the reply.
 */
package com.lansato.bledoor.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One door of a grant. Its JSON keys are the getters' property names.
 */
public class AuthMsgBean {
    private final String name;
    private final String doorId;
    private final String authMsg;
    private final int openNumber;
    private final int usedOpenNumber;
    private final String gs_mac;
    private final String sn;
    private final int effective;
    private final int remote_able;
    private final int qrcode_able;
    private final int pwd_able;
    private final int faceauth_able;
    private final int bt_able;
    private final long startTime;
    private final long endTime;

    /**
     * Package-private, so only parsing code in this package creates beans; none of the opt* calls
     * throws for a missing key.
     */
    AuthMsgBean(JSONObject json) throws JSONException {
        name = json.optString("name");
        doorId = json.optString("doorId");
        authMsg = json.optString("authMsg");
        openNumber = json.optInt("openNumber");
        usedOpenNumber = json.optInt("usedOpenNumber");
        gs_mac = json.optString("gs_mac");
        sn = json.optString("sn");
        effective = json.optInt("effective");
        remote_able = json.optInt("remote_able");
        qrcode_able = json.optInt("qrcode_able");
        pwd_able = json.optInt("pwd_able");
        faceauth_able = json.optInt("faceauth_able");
        bt_able = json.optInt("bt_able");
        // Times are kept as the raw long values from the reply, and a missing key gives 0.
        startTime = json.optLong("startTime");
        endTime = json.optLong("endTime");
    }

    public String getName() {
        return name;
    }

    public String getDoorId() {
        return doorId;
    }

    public String getAuthMsg() {
        return authMsg;
    }

    public int getOpenNumber() {
        return openNumber;
    }

    public int getUsedOpenNumber() {
        return usedOpenNumber;
    }

    public String getGs_mac() {
        return gs_mac;
    }

    public String getSn() {
        return sn;
    }

    public int getEffective() {
        return effective;
    }

    public int getRemote_able() {
        return remote_able;
    }

    public int getQrcode_able() {
        return qrcode_able;
    }

    public int getPwd_able() {
        return pwd_able;
    }

    public int getFaceauth_able() {
        return faceauth_able;
    }

    public int getBt_able() {
        return bt_able;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * A null array, as optJSONArray returns for an absent key, yields an empty list rather than
     * null, so getAuthMsgBeans() can always be iterated. An element that is not an object makes
     * getJSONObject throw, which aborts the whole parse.
     */
    static ArrayList<AuthMsgBean> list(JSONArray array) throws JSONException {
        ArrayList<AuthMsgBean> beans = new ArrayList<AuthMsgBean>();
        for (int i = 0; array != null && i < array.length(); i++) {
            beans.add(new AuthMsgBean(array.getJSONObject(i)));
        }
        return beans;
    }
}
