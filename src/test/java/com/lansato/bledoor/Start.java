/*
 * Runs the app from launch to a listed door and prints the visible texts plus a picture of the
 * screen.
 */
package com.lansato.bledoor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lansato.bledoor.stub.DoorDevice;
import com.lansato.bledoor.ui.LoginActivity;
import com.lansato.bledoor.ui.MainFragmentTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches MainFragmentTabs on the Robolectric host with the cloud
 * stand-in running, logs in with a seed account, lets a door stand-in advertise, prints the texts
 * the screen shows and writes target/start.png. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        android.bluetooth.BluetoothAdapter adapter = phone();
        DoorDevice gate = new DoorDevice(cloud, "D001");
        gate.install(adapter);
        ActivityController<MainFragmentTabs> controller = Robolectric.buildActivity(MainFragmentTabs.class);
        MainFragmentTabs main = controller.setup().get();
        // On setup the main screen starts LoginActivity for a result; the same intent is passed
        // back later in receiveResult.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText("13800000001");
        ((EditText) screen.findViewById(R.id.password)).setText("123456");
        screen.findViewById(R.id.login).performClick();
        // Login ends with the activity finishing, once the server's answer has arrived on the main
        // looper.
        waitFor(screen::isFinishing);
        // Pause and stop, then RESULT_OK, then restart and resume follows the lifecycle of coming
        // back from another activity.
        controller.pause().stop();
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        controller.restart().resume();
        // The door advertises with a signal strength of -55.
        gate.advertise(adapter, -55);
        ListView doors = main.findViewById(R.id.listView);
        waitFor(() -> doors.getAdapter().getCount() > 0);

        View decor = main.getWindow().getDecorView();
        System.out.println("== " + main.getSupportActionBar().getTitle());
        print(decor);
        // Rows are built afresh with getView because the list may not have laid them out.
        for (int i = 0; i < doors.getAdapter().getCount(); i++) {
            print(doors.getAdapter().getView(i, null, doors));
        }
        // Throwable is caught because native graphics failing to load throws an Error, not an
        // Exception; a zero-size decor view also makes createBitmap throw.
        try {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: target/start.png");
        } catch (Throwable e) {
            System.out.println("== no picture: native graphics did not load (" + e + ")");
        }
    }

    private static void print(View view) {
        // Prints only visible, non-empty TextViews, depth first in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
