/*
 * Reads the body in one call, decoding with the charset from Content-Type, or UTF-8 when none is
 * given.
 */
package com.lansato.bledoor.http;

import java.io.IOException;

import okhttp3.Response;

/**
 * Reads the response body as text.
 */
public class StringParser implements Parser<String> {
    @Override
    public String parse(Response response) throws IOException {
        return response.body().string();
    }
}
