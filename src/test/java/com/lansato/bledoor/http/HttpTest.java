/*
 * Checks the shared OkHttp client and request builder: answers and failures reach the callback on
 * the main looper, method codes map to HTTP verbs with a JSON body, and the bledoor.server
 * property rewrites only the origin of a URL.
 */
package com.lansato.bledoor.http;

import android.os.Looper;

import com.lansato.bledoor.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class HttpTest extends AppTest {

    /**
     * Method code 1 is POST, as methodsAndJsonBody shows; the reference stays null until a
     * callback sets it, which waitFor polls for. An assertion failing inside a callback is thrown
     * while the main looper idles.
     */
    private AtomicReference<Object> call(String url, JSONObject body) {
        AtomicReference<Object> result = new AtomicReference<Object>();
        OkHttpSingleton.getOkHttpSingleton().getClient().newCall(new OkHttpRequest(1, url, body).getRequest())
                .enqueue(new WRTCallback<String>(new StringParser()) {
                    @Override
                    public void onFailure(IOException e) {
                        assertSame(Looper.getMainLooper(), Looper.myLooper());
                        result.set(e);
                    }

                    @Override
                    public void onResponse(String s) {
                        assertSame(Looper.getMainLooper(), Looper.myLooper());
                        result.set(s);
                    }
                });
        return result;
    }

    @Test
    public void answersArriveOnTheMainThreadAndNon2xxFails() throws Exception {
        JSONObject body = new JSONObject().put("username", "13800000001").put("password", "123456");
        // The https host is not contacted: the request is rewritten to the local CloudServer,
        // whose login answer carries status 1.
        AtomicReference<Object> ok = call("https://server.example:8443/tnserver/app/login", body);
        waitFor(() -> ok.get() != null);
        assertEquals(1, new JSONObject((String) ok.get()).getInt("status"));

        AtomicReference<Object> missing = call("https://server.example:8443/tnserver/nothing", body);
        waitFor(() -> missing.get() != null);
        // A 404 arrives at onFailure as an IOException, not at onResponse.
        assertEquals("HTTP 404", ((IOException) missing.get()).getMessage());

        // With the server stopped the call cannot connect; the server is started again on a
        // system-chosen port before stopCloud runs.
        cloud.stop();
        AtomicReference<Object> down = call("https://server.example:8443/tnserver/app/login", body);
        waitFor(() -> down.get() != null);
        assertEquals(true, down.get() instanceof IOException);
        cloud.start(0);
    }

    @Test
    public void methodsAndJsonBody() throws Exception {
        String[] names = {"POST", "PUT", "DELETE"};
        for (int method = 1; method <= 3; method++) {
            // Codes 1, 2 and 3 give POST, PUT and DELETE, each with the compact JSON text as body
            // and a UTF-8 JSON content type.
            Request request = new OkHttpRequest(method, "https://a.example/x", new JSONObject().put("k", "v")).getRequest();
            assertEquals(names[method - 1], request.method());
            assertEquals("application/json; charset=utf-8", request.body().contentType().toString());
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            assertEquals("{\"k\":\"v\"}", buffer.readUtf8());
        }
    }

    @Test
    public void serverSettingRewritesOnlySchemeHostAndPort() {
        Request request = new Request.Builder().url("https://door-api.example:8443/tnserver/a?b=1").build();
        System.setProperty("bledoor.server", "http://127.0.0.1:18443");
        // Path and query are kept; only scheme, host and port change.
        assertEquals("http://127.0.0.1:18443/tnserver/a?b=1", OkHttpSingleton.redirect(request).url().toString());
        System.clearProperty("bledoor.server");
        // Without the property the same Request object comes back untouched, and clearing it keeps
        // later tests unaffected.
        assertSame(request, OkHttpSingleton.redirect(request));
        assertNull(System.getProperty("bledoor.server"));
    }
}
