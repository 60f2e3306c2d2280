/*
 * Binds three switches to booleans in the door_ble preferences, and each switch writes its key as
 * soon as it is toggled. The up arrow closes the screen.
 */
package com.lansato.bledoor.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.lansato.bledoor.R;

/**
 * 设置: open by volume key, by shaking, and show the open button (door_ble volume, shake, all).
 */
public class SettingActivity extends BaseActivity {
    /**
     * KEYS and IDS are parallel arrays: index i pairs a preference key with its switch, so both
     * must keep the same order and length.
     */
    private static final String[] KEYS = {"volume", "shake", "all"};
    private static final int[] IDS = {R.id.sw_volume, R.id.sw_shake, R.id.sw_all};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.setting);
        final SharedPreferences prefs = getSharedPreferences("door_ble", MODE_PRIVATE);
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            CompoundButton toggle = (CompoundButton) findViewById(IDS[i]);
            // A missing key reads as off. The state is set before the listener is attached, so
            // loading the screen does not write anything back.
            toggle.setChecked(prefs.getBoolean(key, false));
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // commit writes synchronously, so the new value is stored by the time the
                    // listener returns.
                    prefs.edit().putBoolean(key, isChecked).commit();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
