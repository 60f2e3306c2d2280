/*
 * Each activity that extends this one is added to ActivityCollector after creation and removed
 * after destruction, and that is what lets ActivityCollector.finishAll reach it.
 */
package com.lansato.bledoor.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: registers each with ActivityCollector while it lives.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }
}
