/*
 * Extends RequestJson, so only telephone is sent, without account fields.
 */
package com.lansato.bledoor.json;

/**
 * Asks for a verification code for a phone number.
 */
public class VerificationJson extends RequestJson {
    public void setTelephone(String telephone) {
        put("telephone", telephone);
    }
}
