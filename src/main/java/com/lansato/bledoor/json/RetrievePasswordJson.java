/*
 * Extends RequestJson, not AccountJson, so its key is userName with a capital N and no username
 * field is sent.
 */
package com.lansato.bledoor.json;

/**
 * Resets a password with the verification code.
 */
public class RetrievePasswordJson extends RequestJson {
    public void setUserName(String userName) {
        put("userName", userName);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public void setVerification(String verification) {
        put("verification", verification);
    }
}
