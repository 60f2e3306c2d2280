/*
 * Keeps the last media volume it saw and compares against it on each change notification, because
 * onChange also fires for settings other than the volume. It receives changes only after being
 * registered with a content resolver, and it broadcasts through the context it was given.
 */
package com.lansato.bledoor.services;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches the system settings: a change of the media volume (a volume key) sends ACTION_VOLUME_MANUAL.
 */
public class SettingsContentObserver extends ContentObserver {
    public static final String ACTION_VOLUME_MANUAL = "com.lansato.bledoor.broadcast.ACTION_VOLUME_MANUAL";
    private final Context context;
    private final AudioManager audioManager;
    private int volume;

    public SettingsContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The starting volume is read here, so the first change is measured against the level at
        // construction.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        int now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A change from 7 to 8 broadcasts once, and a later notification with the volume still at
        // 8 sends nothing.
        if (now != volume) {
            volume = now;
            context.sendBroadcast(new Intent(ACTION_VOLUME_MANUAL));
        }
    }
}
