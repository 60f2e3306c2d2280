/*
 * Lazily creates one OkHttpClient with 10-second connect and read timeouts and a single
 * interceptor that passes every outgoing request through redirect(). The property is read on each
 * request, so setting or clearing it affects the next call without rebuilding the client. Path,
 * query, headers and body are kept; only the scheme, host and port change.
 */
package com.lansato.bledoor.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one client every request goes through. When the system property bledoor.server is set
 * (for example http://127.0.0.1:18443), the scheme, host and port of every request are taken from it.
 */
public class OkHttpSingleton {
    public static final String SERVER_PROPERTY = "bledoor.server";
    private static OkHttpSingleton okHttpSingleton;
    private final OkHttpClient client;

    private OkHttpSingleton() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(redirect(chain.request()));
                    }
                })
                .build();
    }

    /**
     * Synchronized so that two threads calling at the same time cannot each build a client.
     */
    public static synchronized OkHttpSingleton getOkHttpSingleton() {
        if (okHttpSingleton == null) {
            okHttpSingleton = new OkHttpSingleton();
        }
        return okHttpSingleton;
    }

    public OkHttpClient getClient() {
        return client;
    }

    static Request redirect(Request request) {
        String server = System.getProperty(SERVER_PROPERTY);
        // An unset or empty property, or one that HttpUrl cannot parse, leaves the request as it
        // was.
        HttpUrl base = server == null || server.isEmpty() ? null : HttpUrl.parse(server);
        if (base == null) {
            return request;
        }
        // Example: a property naming http on port 18443 turns an https request on port 8443 into
        // an http request on 18443 with the same path. A property with no explicit port gives its
        // scheme's default port.
        HttpUrl url = request.url().newBuilder()
                .scheme(base.scheme()).host(base.host()).port(base.port()).build();
        return request.newBuilder().url(url).build();
    }
}
