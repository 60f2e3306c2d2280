/*
 * Subclasses inherit these two setters, so every account request carries username and password
 * beside its own fields.
 */
package com.lansato.bledoor.json;

/**
 * Base of the requests that carry the account: username and password.
 */
public class AccountJson extends RequestJson {
    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        put("password", password);
    }
}
