/*
 * Holds no state of its own: every call reopens one private preferences file through the given
 * Context, so any Context of the app reads and writes the same values.
 */
package com.lansato.bledoor.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account settings (key_username, key_password, key_logined, ...), kept in SharedPreferences.
 * getString returns null for an absent key.
 */
public class CloudConfig {
    private static final String PREFS = "cloud_config";
    private static final CloudConfig cloudConfig = new CloudConfig();

    public static CloudConfig getCloudConfig() {
        return cloudConfig;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public boolean getBoolean(Context context, String key) {
        // An absent key reads as false, which AutoLogin relies on for an account that never logged
        // in.
        return prefs(context).getBoolean(key, false);
    }

    public void putBoolean(Context context, String key, boolean value) {
        // apply() writes to disk in the background, but the next get in this process already sees
        // the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
