/*
 * Parses the pending applications answer. It reads the status through readStatus, then turns each
 * object of the data array into a Wait2ApplyBean, in array order.
 */
package com.lansato.bledoor.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The applications waiting for my approval: the status and, under data, the beans.
 */
public class Wait2ApplyResponseJson extends StatusJson {
    private final ArrayList<Wait2ApplyBean> beans = new ArrayList<Wait2ApplyBean>();

    public static Wait2ApplyResponseJson parse(JSONObject json) throws JSONException {
        Wait2ApplyResponseJson response = new Wait2ApplyResponseJson();
        response.readStatus(json);
        // optJSONArray gives null when data is missing or not an array, and the loop's null test
        // then leaves the list empty instead of failing.
        JSONArray data = json.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, which aborts
            // the whole parse.
            response.beans.add(new Wait2ApplyBean(data.getJSONObject(i)));
        }
        return response;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Wait2ApplyBean> getWait2ApplyBeen() {
        return beans;
    }
}
