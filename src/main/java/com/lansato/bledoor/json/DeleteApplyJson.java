/*
 * Adds serialNumber to the inherited username and password.
 */
package com.lansato.bledoor.json;

/**
 * Cancels or deletes one grant by its serial number.
 */
public class DeleteApplyJson extends AccountJson {
    public void setSerialNumber(String serialNumber) {
        put("serialNumber", serialNumber);
    }
}
