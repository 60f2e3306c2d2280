/*
 * Exercises BluetoothLeService against DoorDevice on the Robolectric Bluetooth host: an accepted
 * key, the refusal broadcasts, manual open picking the strongest signal, and auto open by distance
 * thresholds. Each test starts signed in as the owner with that account's manager grants stored,
 * Bluetooth on, door D001 installed and the service created. Outcomes are judged by the broadcasts
 * the service sends and by the open count of each door and of the database.
 */
package com.lansato.bledoor.services;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lansato.bledoor.AppTest;
import com.lansato.bledoor.sql.DatabaseHelper;
import com.lansato.bledoor.sql.OpenSuccessHelper;
import com.lansato.bledoor.stub.DoorDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest extends AppTest {
    private static final String OWNER = "13800000001";
    private BluetoothAdapter adapter;
    private BluetoothLeService service;
    private DoorDevice gate;

    @Before
    public void door() throws Exception {
        signIn(OWNER, "123456");
        storeAdminGrants(OWNER);
        adapter = bluetooth();
        gate = new DoorDevice(cloud, "D001");
        gate.install(adapter);
        service = Robolectric.setupService(BluetoothLeService.class);
    }

    /**
     * Broadcasts accumulate through the test, so this waits for one more than before the step, not
     * for any at all.
     */
    private void exchange(String outcome) {
        long before = broadcasts(outcome);
        waitFor(() -> broadcasts(outcome) > before);
    }

    @Test
    public void acceptedKeyOpensAndIsRecorded() {
        assertTrue(BluetoothLeService.booMain);
        // The door's name and mac are passed in with a signal strength of -50.
        service.connectMac(new ScanInfo(gate.name, gate.mac, -50), false);
        exchange(BluetoothLeService.ACTION_DOORS_OPEN);
        assertEquals(1, gate.opened);
        assertEquals(1, OpenSuccessHelper.getCount(context(), OWNER, gate.mac));
        assertEquals("D001", OpenSuccessHelper.queryDoorId(context(), OWNER, gate.mac));
        // At least four log broadcasts accompany one successful exchange.
        assertTrue(broadcasts(BluetoothLeService.ACTION_LOG) >= 4);

        // A second open by mac alone adds a second record for the same door.
        service.connect(gate.mac);
        exchange(BluetoothLeService.ACTION_DOORS_OPEN);
        assertEquals(2, OpenSuccessHelper.getCount(context(), OWNER, gate.mac));
    }

    @Test
    public void refusalPaths() throws Exception {
        // The owner's stored grants give no working key for D004, so the exchange ends refused.
        DoorDevice stranger = new DoorDevice(cloud, "D004");
        stranger.install(adapter);
        service.connect(stranger.mac);
        exchange(BluetoothLeService.ACTION_DOORS_OPEN_NO);

        // A door clock ten minutes off brings the time-check broadcast; each fault is reset before
        // the next step so only one applies at a time.
        gate.clockSkew = 10 * 60 * 1000;
        service.connect(gate.mac);
        exchange(BluetoothLeService.ACTION_CHECK_TIME);
        gate.clockSkew = 0;

        gate.breakLink = true;
        service.connect(gate.mac);
        exchange(BluetoothLeService.ACTION_EXCEPTION);
        gate.breakLink = false;

        // Overwriting the stored key for D001 makes the door refuse it, so nothing is opened or
        // recorded.
        DatabaseHelper.getInstance(context(), OWNER).getWritableDatabase()
                .execSQL("UPDATE door SET authMsg = ? WHERE door_id = ?", new Object[]{"stale", "D001"});
        service.connect(gate.mac);
        exchange(BluetoothLeService.ACTION_DOORS_OPEN_NO);
        assertEquals(0, gate.opened);
        assertEquals(0, OpenSuccessHelper.getCount(context(), OWNER, gate.mac));
    }

    @Test
    public void manualOpenTakesTheNearestDoor() throws Exception {
        service.manualOpen();
        // Advancing the looper by one scan window with nothing advertising ends the scan with no
        // device found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BluetoothLeService.SCAN_WINDOW));
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_NONE_DEVICE));

        DoorDevice garage = new DoorDevice(cloud, "D002");
        service.manualOpen();
        // -55 is stronger than -80, so the gate opens and the garage does not.
        garage.advertise(adapter, -80);
        gate.advertise(adapter, -55);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BluetoothLeService.SCAN_WINDOW));
        waitFor(() -> broadcasts(BluetoothLeService.ACTION_DOORS_OPEN) == 1);
        assertEquals(1, gate.opened);
        assertEquals(0, garage.opened);
    }

    @Test
    public void autoOpenFollowsTheThresholds() {
        SharedPreferences prefs = context().getSharedPreferences("door_ble", 0);
        // commit writes the thresholds to the door_ble preferences before autoOpen runs.
        prefs.edit().putInt("near_value", 25).putInt("far_value", 65).commit();
        service.autoOpen();
        gate.advertise(adapter, -60);
        // Drains the looper once so the advertisement is handled before checking that nothing
        // opened.
        waitFor(() -> true);
        assertEquals(0, gate.opened);
        gate.advertise(adapter, -40);
        exchange(BluetoothLeService.ACTION_DOORS_OPEN);
        gate.advertise(adapter, -40);
        waitFor(() -> true);
        assertEquals("stays open until it went far", 1, gate.opened);
        // Dropping to -88 first lets -40 open the door again, making 2 opens.
        gate.advertise(adapter, -88);
        gate.advertise(adapter, -40);
        exchange(BluetoothLeService.ACTION_DOORS_OPEN);
        assertEquals(2, gate.opened);

        service.clearConnect();
        // After clearConnect no LE scan callback remains registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
