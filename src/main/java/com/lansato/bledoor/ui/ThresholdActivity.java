/*
 * Edits the auto-connect choice and three integer thresholds in door_ble, and saves them only when
 * the user leaves the screen. Both the back key and the up arrow go through onBackPressed.
 * onBackPressed puts every value into one editor and commits only if every field parses as a
 * number; it then sets RESULT_OK and finishes.
 */
package com.lansato.bledoor.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lansato.bledoor.R;
import com.lansato.bledoor.util.T;

/**
 * 设置门限值: auto or manual opening, and the near, far and shake values (door_ble), kept on leaving.
 */
public class ThresholdActivity extends BaseActivity {
    /**
     * KEYS, IDS and DEFAULTS are parallel by index. For example, index 1 reads far_value into
     * R.id.far_value and shows 65 when the key is absent.
     */
    private static final String[] KEYS = {"near_value", "far_value", "shake_value"};
    private static final int[] IDS = {R.id.near_value, R.id.far_value, R.id.shake_value};
    /** The door tab's defaults for the three values. */
    private static final int[] DEFAULTS = {25, 65, 15};
    private SharedPreferences prefs;
    private RadioButton rbAuto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_threshold);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("门限设置");
        prefs = getSharedPreferences("door_ble", MODE_PRIVATE);
        rbAuto = (RadioButton) findViewById(R.id.rb_auto);
        // An autoconnect extra from the caller takes precedence over the stored value for the
        // starting radio state.
        boolean auto = getIntent().getBooleanExtra("autoconnect", prefs.getBoolean("autoconnect", false));
        rbAuto.setChecked(auto);
        ((RadioButton) findViewById(R.id.rb_manual)).setChecked(!auto);
        for (int i = 0; i < KEYS.length; i++) {
            ((EditText) findViewById(IDS[i])).setText(String.valueOf(prefs.getInt(KEYS[i], DEFAULTS[i])));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The arrow is routed through onBackPressed so that it saves exactly as the back key
            // does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Saves and returns; a value that is not a number keeps the screen open. */
    @Override
    public void onBackPressed() {
        SharedPreferences.Editor editor = prefs.edit().putBoolean("autoconnect", rbAuto.isChecked());
        for (int i = 0; i < KEYS.length; i++) {
            try {
                // parseInt accepts signed whole numbers such as -5. Empty text, decimals and
                // values beyond the int range throw NumberFormatException.
                editor.putInt(KEYS[i], Integer.parseInt(((EditText) findViewById(IDS[i])).getText().toString().trim()));
            } catch (NumberFormatException e) {
                T.show(this, "请输入数字");
                // Returning before commit drops every change in the editor, including autoconnect
                // and the fields that already parsed.
                return;
            }
        }
        editor.commit();
        setResult(RESULT_OK);
        finish();
    }
}
