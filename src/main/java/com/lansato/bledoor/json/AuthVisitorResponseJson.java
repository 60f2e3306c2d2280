/*
 * parse reads the required status first, so a reply without an integer status throws before any
 * bean is built. A missing or non-array data leaves the list empty.
 */
package com.lansato.bledoor.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The grants I gave visitors: the status and, under data, the beans.
 */
public class AuthVisitorResponseJson extends StatusJson {
    private final ArrayList<AuthVisitorBean> beans = new ArrayList<AuthVisitorBean>();

    public static AuthVisitorResponseJson parse(JSONObject json) throws JSONException {
        AuthVisitorResponseJson response = new AuthVisitorResponseJson();
        response.readStatus(json);
        JSONArray data = json.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            response.beans.add(new AuthVisitorBean(data.getJSONObject(i)));
        }
        return response;
    }

    /**
     * Returns the live list, not a copy, so any change is seen by every holder of this response.
     */
    public ArrayList<AuthVisitorBean> getAuthVisitorBeen() {
        return beans;
    }
}
