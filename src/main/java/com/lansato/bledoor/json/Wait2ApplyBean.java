/*
 * Immutable record of one pending application, filled once from a JSON object and then only read
 * through its getters. Wait2ApplyResponseJson.parse builds one per element of the data array. A
 * key missing from the JSON does not fail, because the opt methods leave strings empty and numbers
 * at zero.
 */
package com.lansato.bledoor.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An application waiting for my approval. Its JSON keys are the getters' property names.
 */
public class Wait2ApplyBean {
    private final String visitorUsername;
    private final long startTime;
    private final long endTime;
    private final int numberOfPeople;
    private final int addrType;
    private final String addr;
    private final String remark;
    private final String time;

    /**
     * Package-private, so only the parser in this package builds beans. A missing key gives a
     * default rather than an error: an object without numberOfPeople yields 0, and one without
     * remark yields an empty string.
     */
    Wait2ApplyBean(JSONObject json) throws JSONException {
        visitorUsername = json.optString("visitorUsername");
        startTime = json.optLong("startTime");
        endTime = json.optLong("endTime");
        numberOfPeople = json.optInt("numberOfPeople");
        addrType = json.optInt("addrType");
        addr = json.optString("addr");
        remark = json.optString("remark");
        time = json.optString("time");
    }

    public String getVisitorUsername() {
        return visitorUsername;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getNumberOfPeople() {
        return numberOfPeople;
    }

    public int getAddrType() {
        return addrType;
    }

    public String getAddr() {
        return addr;
    }

    public String getRemark() {
        return remark;
    }

    public String getTime() {
        return time;
    }
}
