/*
 * Request that adds the device ID, under the key deviceID, to what AccountJson carries.
 */
package com.lansato.bledoor.json;

/**
 * Asks whether the account may stay logged in on this device.
 */
public class VerifyDeviceIDJson extends AccountJson {
    public void setDeviceID(String deviceID) {
        put("deviceID", deviceID);
    }
}
