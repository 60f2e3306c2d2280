/*
 * Each request wraps one JSONObject that setters fill and getJson hands out unchanged. A later put
 * with the same key overwrites the earlier value.
 */
package com.lansato.bledoor.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Base of the request classes: each setter puts its value under the setter's property name.
 */
public class RequestJson {
    private final JSONObject json = new JSONObject();

    protected void put(String key, Object value) {
        try {
            // Lists become JSONArray so they serialize as arrays; other values go in as given, and
            // a null value removes the key.
            json.put(key, value instanceof List ? new JSONArray((List<?>) value) : value);
        } catch (JSONException e) {
            // JSONObject.put throws for a non-finite number, and this rethrows it as an unchecked
            // exception naming the key.
            throw new IllegalArgumentException(key, e);
        }
    }

    public JSONObject getJson() {
        return json;
    }
}
