/*
 * Builds the device check answer from JSON. parse reads it only through readStatus, so the three
 * outcomes are told apart by that status alone.
 */
package com.lansato.bledoor.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to the device check: 1 this device, 3 logged in on another device, 0 refused.
 */
public class VerifyDeviceIDResponseJson extends StatusJson {
    public static VerifyDeviceIDResponseJson parse(JSONObject json) throws JSONException {
        VerifyDeviceIDResponseJson response = new VerifyDeviceIDResponseJson();
        response.readStatus(json);
        return response;
    }
}
