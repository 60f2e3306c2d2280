/*
 * Sends method as a string beside the inherited username and password.
 */
package com.lansato.bledoor.json;

/**
 * Lists the grants owners gave me; method "increment" lists those not yet reported read.
 */
public class OwnerAuthJson extends AccountJson {
    public void setMethod(String method) {
        put("method", method);
    }
}
