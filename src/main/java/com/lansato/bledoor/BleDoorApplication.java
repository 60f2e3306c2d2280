/*
 * Runs once per process before any other component, so no login cycle runs until something calls
 * AutoLogin.start().
 */
package com.lansato.bledoor;

import android.app.Application;

import com.lansato.bledoor.config.CloudConfig;

/**
 * The app's process: AutoLogin runs in none yet when it starts, whatever the last process left in autologin_canrun.
 */
public class BleDoorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CloudConfig.getCloudConfig().putBoolean(this, "autologin_canrun", false);
    }
}
