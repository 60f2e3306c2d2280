/*
 * Builds the answer to a verification code request from JSON, reading it only through readStatus,
 * so the status is the whole result.
 */
package com.lansato.bledoor.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to a verification code request: 1 sent, 0 limit reached.
 */
public class VerificationReponseJson extends StatusJson {
    public static VerificationReponseJson parse(JSONObject json) throws JSONException {
        VerificationReponseJson response = new VerificationReponseJson();
        response.readStatus(json);
        return response;
    }
}
