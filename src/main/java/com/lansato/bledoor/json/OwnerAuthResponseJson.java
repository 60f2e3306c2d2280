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
 * The grants owners gave me: the status and, under data, the beans.
 */
public class OwnerAuthResponseJson extends StatusJson {
    private final ArrayList<OwnerAuthBean> beans = new ArrayList<OwnerAuthBean>();

    public static OwnerAuthResponseJson parse(JSONObject json) throws JSONException {
        OwnerAuthResponseJson response = new OwnerAuthResponseJson();
        response.readStatus(json);
        JSONArray data = json.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            response.beans.add(new OwnerAuthBean(data.getJSONObject(i)));
        }
        return response;
    }

    /**
     * Returns the live list, not a copy, so any change is seen by every holder of this response.
     */
    public ArrayList<OwnerAuthBean> getOwnerAuthBeans() {
        return beans;
    }
}
