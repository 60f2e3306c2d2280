package com.lansato.bledoor.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.lansato.bledoor.AppTest;
import com.lansato.bledoor.R;
import com.lansato.bledoor.services.BluetoothLeService;
import com.lansato.bledoor.stub.DoorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.bluetooth.BluetoothAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
    private ActivityController<MainFragmentTabs> controller;
    private MainFragmentTabs main;
    private BluetoothAdapter adapter;
    private BluetoothLeService service;

    @Before
    public void host() {
        adapter = bluetooth();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        service = bindableService();
    }

    @After
    public void leave() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainFragmentTabs.class, intent);
        main = controller.setup().get();
    }

    @Test
    public void startLogsInAndScans() throws Exception {
        start(new Intent(context(), MainFragmentTabs.class));
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText("13800000001");
        ((EditText) screen.findViewById(R.id.password)).setText("123456");
        screen.findViewById(R.id.login).performClick();
        waitFor(screen::isFinishing);
        shadowOf(main).receiveResult(login, android.app.Activity.RESULT_OK, null);
        controller.restart().resume();
        waitFor(() -> true);
        DoorDevice gate = new DoorDevice(cloud, "D001");
        gate.advertise(adapter, -50);
        ListView doors = main.findViewById(R.id.listView);
        waitFor(() -> doors.getAdapter().getCount() == 1);
    }
}
