/*
 * parse reads the required status before anything else, so a reply without an integer status
 * throws first. Each data element becomes a ManagerAuthBean, and a missing or non-array data
 * leaves the list empty.
 */
package com.lansato.bledoor.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The grants managers gave me: the status and, under data, the beans.
 */
public class ManagerAuthResponseJson extends StatusJson {
    private final ArrayList<ManagerAuthBean> beans = new ArrayList<ManagerAuthBean>();

    public static ManagerAuthResponseJson parse(JSONObject json) throws JSONException {
        ManagerAuthResponseJson response = new ManagerAuthResponseJson();
        response.readStatus(json);
        JSONArray data = json.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            response.beans.add(new ManagerAuthBean(data.getJSONObject(i)));
        }
        return response;
    }

    /**
     * Returns the live list, not a copy, so any change is seen by every holder of this response.
     */
    public ArrayList<ManagerAuthBean> getManagerAuthBeans() {
        return beans;
    }
}
