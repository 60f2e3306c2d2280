/*
 * Reads one visitor grant with opt* getters, so absent keys give empty strings or 0, and builds
 * its door list through AuthMsgBean.list. Its fields are final and set only in the package-private
 * constructor, which AuthVisitorResponseJson.parse calls.
 */
package com.lansato.bledoor.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A grant I gave a visitor (status 3: deleted); owner* name the visitor's side shown in my list. Its JSON keys are the getters' property names.
 */
public class AuthVisitorBean {
    private final String serialNumber;
    private final String ownerName;
    private final int status;
    private final String ownerUsername;
    private final int addrType;
    private final String addr;
    private final String time;
    private final String serialNumAdamin;
    private final ArrayList<AuthMsgBean> authMsgBeans;

    AuthVisitorBean(JSONObject json) throws JSONException {
        serialNumber = json.optString("serialNumber");
        ownerName = json.optString("ownerName");
        status = json.optInt("status");
        ownerUsername = json.optString("ownerUsername");
        addrType = json.optInt("addrType");
        addr = json.optString("addr");
        time = json.optString("time");
        // The key is the literal serialNumAdamin, separate from serialNumber.
        serialNumAdamin = json.optString("serialNumAdamin");
        // An absent or non-array authMsgBeans gives an empty list, while an element that is not an
        // object throws and fails the whole response parse.
        authMsgBeans = AuthMsgBean.list(json.optJSONArray("authMsgBeans"));
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getStatus() {
        return status;
    }

    public String getOwnerUsername() {
        return ownerUsername;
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

    public String getSerialNumAdamin() {
        return serialNumAdamin;
    }

    public ArrayList<AuthMsgBean> getAuthMsgBeans() {
        return authMsgBeans;
    }
}
