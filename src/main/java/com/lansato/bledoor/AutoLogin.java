/*
 * Keeps the account logged in by re-running the login on a main-Looper Handler. start() sets
 * autologin_canrun and schedules one run after INTERVAL, and each run schedules the next one only
 * from its HTTP callback. A run first reads key_logined from CloudConfig and calls stop() when it
 * is false. Both start() and stop() remove a pending run before doing anything else.
 */
package com.lansato.bledoor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While the app runs logged in, logs in again every INTERVAL with the stored account
 * (autologin_canrun is true meanwhile, and false in a new process: see BleDoorApplication); a refused
 * login sends ACTION_LOGIN_FAILED. It stops once the account is logged out.
 */
public class AutoLogin {
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    public static final long INTERVAL = 10 * 60 * 1000;
    private static AutoLogin autoLogin;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AutoLogin(Context context) {
        // The application context is kept, not the caller's, and getAutoLogin compares against it
        // to decide whether the cached instance fits.
        this.context = context.getApplicationContext();
    }

    public static synchronized AutoLogin getAutoLogin(Context context) {
        // The same application context returns the cached instance, so later start and stop calls
        // reach its Handler and Runnable; a different one replaces the instance.
        if (autoLogin == null || autoLogin.context != context.getApplicationContext()) {
            autoLogin = new AutoLogin(context);
        }
        return autoLogin;
    }

    public void start() {
        // Removing a pending run first means a repeated start pushes the next login a full
        // INTERVAL out instead of queuing a second run.
        handler.removeCallbacks(loginRunnable);
        CloudConfig.getCloudConfig().putBoolean(context, "autologin_canrun", true);
        handler.postDelayed(loginRunnable, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(loginRunnable);
        CloudConfig.getCloudConfig().putBoolean(context, "autologin_canrun", false);
    }

    private final Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            CloudConfig config = CloudConfig.getCloudConfig();
            // getBoolean reads an absent key as false, so an account that never logged in also
            // ends the cycle here.
            if (!config.getBoolean(context, "key_logined")) {
                stop();
                return;
            }
            LoginActivity.login(context, config.getString(context, "key_username"), config.getString(context, "key_password"),
                    new WRTCallback<String>(new StringParser()) {
                        @Override
                        public void onResponse(String s) {
                            super.onResponse(s);
                            try {
                                // Only status 1 continues the cycle; any other value broadcasts
                                // and returns without rescheduling, so no further login runs until
                                // start() is called again.
                                if (new JSONObject(s).getInt("status") != 1) {
                                    context.sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_LOGIN_FAILED"));
                                    return;
                                }
                            } catch (JSONException e) {
                                // A reply that is not JSON, or has no integer status, is only
                                // logged and falls through to the reschedule below.
                                e.printStackTrace();
                            }
                            handler.postDelayed(loginRunnable, INTERVAL);
                        }

                        @Override
                        public void onFailure(java.io.IOException e) {
                            super.onFailure(e);
                            // A network error or non-2xx reply (see WRTCallback) keeps the cycle
                            // going, with the next attempt INTERVAL later.
                            handler.postDelayed(loginRunnable, INTERVAL);
                        }
                    });
        }
    };
}
