/*
 * Subclass parse methods call readStatus first. getInt throws when status is absent or not a
 * number, and status stays 0 until it is read.
 */
package com.lansato.bledoor.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the response classes: the integer status of {"status": ..., "data": ...}.
 */
public class StatusJson {
    private int status;

    protected void readStatus(JSONObject json) throws JSONException {
        status = json.getInt("status");
    }

    public int getStatus() {
        return status;
    }
}
