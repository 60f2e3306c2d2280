/*
 * Shows the app name with the installed version name, and offers a logout button that hands
 * RESULT_OK back to the activity that started this one. Leaving by the Up arrow finishes without
 * setting a result, so the caller sees the default RESULT_CANCELED.
 */
package com.lansato.bledoor.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lansato.bledoor.R;

/**
 * 关于: the app's name and version; logging out returns RESULT_OK.
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.about);
        try {
            // Flag 0 asks only for basic package info. If the package cannot be found, the catch
            // shows the app name alone.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(getString(R.string.app_name) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            ((TextView) findViewById(R.id.version)).setText(R.string.app_name);
        }
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result has to be set before finish so that the caller can read it.
                setResult(RESULT_OK);
                finish();
            }
        });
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
