/*
 * WRTCallback closes the response right after parse returns, so the bytes are copied into memory
 * first. A large body is therefore held in memory all at once.
 */
package com.lansato.bledoor.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Reads the whole response body, so the stream stays readable after the response is closed.
 */
public class InputStreamParser implements Parser<InputStream> {
    @Override
    public InputStream parse(Response response) throws IOException {
        return new ByteArrayInputStream(response.body().bytes());
    }
}
