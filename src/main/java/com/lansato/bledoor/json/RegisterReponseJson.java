/*
 * Carries only the status. parse throws JSONException when status is missing or not an integer, so
 * no default result is ever produced.
 */
package com.lansato.bledoor.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to a password reset: 1 changed, 2 account unknown, 3 wrong code.
 */
public class RegisterReponseJson extends StatusJson {
    public static RegisterReponseJson parse(JSONObject json) throws JSONException {
        RegisterReponseJson response = new RegisterReponseJson();
        response.readStatus(json);
        return response;
    }
}
