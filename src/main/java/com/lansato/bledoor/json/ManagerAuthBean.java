/*
 * Reads one manager grant with opt* getters, so missing keys become empty strings, 0 or 0L, and
 * builds its doors through AuthMsgBean.list. Only ManagerAuthResponseJson.parse in this package
 * creates it, and its fields never change afterwards.
 */
package com.lansato.bledoor.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A grant a manager gave me (effective 3: deleted). Its JSON keys are the getters' property names.
 */
public class ManagerAuthBean {
    private final String serialNumber;
    private final int effective;
    private final String authName;
    private final String managerUsername;
    private final String managername;
    private final int addrType;
    private final String addr;
    private final String time;
    private final long startTime;
    private final long endTime;
    private final ArrayList<AuthMsgBean> authMsgBeans;

    ManagerAuthBean(JSONObject json) throws JSONException {
        serialNumber = json.optString("serialNumber");
        effective = json.optInt("effective");
        authName = json.optString("authName");
        managerUsername = json.optString("managerUsername");
        // managername and managerUsername are two separate keys, and each is read as given.
        managername = json.optString("managername");
        addrType = json.optInt("addrType");
        addr = json.optString("addr");
        time = json.optString("time");
        // startTime and endTime are the raw longs from the reply, and absent keys give 0.
        startTime = json.optLong("startTime");
        endTime = json.optLong("endTime");
        // An absent array yields an empty list, never null, so getAuthMsgBeans() needs no null
        // check.
        authMsgBeans = AuthMsgBean.list(json.optJSONArray("authMsgBeans"));
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getEffective() {
        return effective;
    }

    public String getAuthName() {
        return authName;
    }

    public String getManagerUsername() {
        return managerUsername;
    }

    public String getManagername() {
        return managername;
    }

    public int getAddrType() {
        return addrType;
    }

    public String getAddr() {
        return addr;
    }

    public String getTime() {
        return time;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public ArrayList<AuthMsgBean> getAuthMsgBeans() {
        return authMsgBeans;
    }
}
