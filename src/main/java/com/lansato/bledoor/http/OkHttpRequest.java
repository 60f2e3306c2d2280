/*
 * Builds one fixed OkHttp Request at construction from a method code, a URL and a JSON body.
 * Callers hand getRequest() to the shared client.
 */
package com.lansato.bledoor.http;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A JSON request: method 1 is POST, 2 PUT, 3 DELETE.
 */
public class OkHttpRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final Request request;

    public OkHttpRequest(int method, String url, JSONObject body) {
        // A null body is sent as {} so that every method still carries a JSON body.
        RequestBody requestBody = RequestBody.create(JSON, body == null ? "{}" : body.toString());
        // Any code other than 2 or 3, including 0 and 1, gives POST.
        String name = method == 2 ? "PUT" : method == 3 ? "DELETE" : "POST";
        request = new Request.Builder().url(url).method(name, requestBody).build();
    }

    public Request getRequest() {
        return request;
    }
}
