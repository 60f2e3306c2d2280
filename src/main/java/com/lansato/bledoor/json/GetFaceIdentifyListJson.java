/*
 * Besides the caller's account, sends the account to look up as authUsername, the manager as
 * mgUsername, and limit as a string.
 */
package com.lansato.bledoor.json;

/**
 * Asks for the face pictures of an account authorized under a manager.
 */
public class GetFaceIdentifyListJson extends AccountJson {
    public void setAuthUsername(String authUsername) {
        put("authUsername", authUsername);
    }

    public void setLimit(String limit) {
        put("limit", limit);
    }

    public void setMgUsername(String mgUsername) {
        put("mgUsername", mgUsername);
    }
}
