/*
 * Called on OkHttp's thread; an IOException it throws reaches onFailure.
 */
package com.lansato.bledoor.http;

import java.io.IOException;

import okhttp3.Response;

/**
 * Turns a successful response into the value a WRTCallback delivers.
 */
public interface Parser<T> {
    T parse(Response response) throws IOException;
}
