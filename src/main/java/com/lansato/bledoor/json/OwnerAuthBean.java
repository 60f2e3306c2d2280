/*
 * Reads one owner grant with opt* getters, so missing keys become empty strings or 0, and builds
 * its doors through AuthMsgBean.list. It has no time fields, unlike ManagerAuthBean, and only
 * OwnerAuthResponseJson.parse creates it.
 */
package com.lansato.bledoor.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A grant an owner gave me (effective 3: deleted). Its JSON keys are the getters' property names.
 */
public class OwnerAuthBean {
    private final String serialNumber;
    private final int effective;
    private final String ownerUsername;
    private final String ownerName;
    private final int addrType;
    private final String addr;
    private final ArrayList<AuthMsgBean> authMsgBeans;

    OwnerAuthBean(JSONObject json) throws JSONException {
        serialNumber = json.optString("serialNumber");
        effective = json.optInt("effective");
        ownerUsername = json.optString("ownerUsername");
        ownerName = json.optString("ownerName");
        addrType = json.optInt("addrType");
        addr = json.optString("addr");
        // An absent authMsgBeans gives an empty list; an element that is not an object throws and
        // fails the whole parse.
        authMsgBeans = AuthMsgBean.list(json.optJSONArray("authMsgBeans"));
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getEffective() {
        return effective;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getAddrType() {
        return addrType;
    }

    public String getAddr() {
        return addr;
    }

    public ArrayList<AuthMsgBean> getAuthMsgBeans() {
        return authMsgBeans;
    }
}
