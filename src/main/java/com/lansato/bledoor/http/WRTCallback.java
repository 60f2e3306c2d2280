/*
 * Adapts OkHttp's Callback to two main-thread hooks that subclasses override. The Call-taking
 * methods are final, so every reply passes through the parser and a post to the main Looper. The
 * body is parsed before posting, so the hooks never touch the response, and the response is closed
 * on every path.
 */
package com.lansato.bledoor.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Parses the response on OkHttp's thread, then calls onResponse or onFailure on the main thread.
 * A response that is not 2xx is a failure.
 */
public class WRTCallback<T> implements Callback {
    private final Parser<T> parser;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WRTCallback(Parser<T> parser) {
        this.parser = parser;
    }

    @Override
    public final void onFailure(Call call, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(e);
            }
        });
    }

    @Override
    public final void onResponse(Call call, Response response) {
        try {
            if (!response.isSuccessful()) {
                // A non-2xx code becomes an IOException carrying that code, so it takes the same
                // failure path as a network error.
                throw new IOException("HTTP " + response.code());
            }
            final T result = parser.parse(response);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onResponse(result);
                }
            });
        } catch (IOException e) {
            // Parse errors are routed here as well, so subclasses see a single failure hook, and
            // the finally block still closes the response.
            onFailure(call, e);
        } finally {
            response.close();
        }
    }

    public void onFailure(IOException e) {
    }

    public void onResponse(T result) {
    }
}
