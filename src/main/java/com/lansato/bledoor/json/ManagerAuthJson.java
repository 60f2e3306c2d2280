/*
 * Sends method as a string beside the inherited username and password.
 */
package com.lansato.bledoor.json;

/**
 * Lists the grants managers gave me; method "all" lists every one.
 */
public class ManagerAuthJson extends AccountJson {
    public void setMethod(String method) {
        put("method", method);
    }
}
