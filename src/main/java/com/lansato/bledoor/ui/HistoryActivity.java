/*
 * Shows the whole Bluetooth log file as text on one screen, read once when the activity is
 * created. The up arrow closes the screen.
 */
package com.lansato.bledoor.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.lansato.bledoor.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 历史日志: the Bluetooth log the door tab writes to getExternalCacheDir()/log.txt.
 */
public class HistoryActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.history);
        TextView log = (TextView) findViewById(R.id.text_log);
        // The file sits in the app's external cache directory. Any IOException, including one for
        // a file that was never written, falls through to the placeholder text below.
        File file = new File(getExternalCacheDir(), "log.txt");
        try {
            // The whole file is read into memory and decoded as UTF-8, so the text is a snapshot
            // and does not follow later writes to the log.
            log.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.setText("暂无日志");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this screen, which returns to whichever activity started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
