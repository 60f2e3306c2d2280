/*
 * Base class for the Robolectric app tests: each test gets a fresh CloudServer before it runs and,
 * after it, waits for the app's OkHttp calls to drain before stopping it. Helpers point the app at
 * a one-answer HTTP server through the bledoor.server property, pump the main looper until a
 * condition holds, and seed the per-account SQL tables from the server's state. Others set up
 * Bluetooth, sensors, media and the door service on the Robolectric host. The shared
 * OkHttpSingleton client links them: its callbacks land on the main looper, which waitFor keeps
 * running.
 */
package com.lansato.bledoor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.services.BluetoothLeService;
import com.lansato.bledoor.sql.AuthMsgHelper;
import com.lansato.bledoor.sql.TitleHelperAdmin;
import com.lansato.bledoor.sql.map.AuthMsgMap;
import com.lansato.bledoor.sql.map.TitleMapAdmin;
import com.lansato.bledoor.stub.CloudServer;
import com.lansato.bledoor.ui.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app tests: the cloud stand-in on loopback, and waiting for its answers.
 */
public abstract class AppTest {
    /**
     * Replaced in every test by startCloud; storeAdminGrants and signIn read and change its state.
     */
    protected CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.startForApp();
    }

    /** Lets the app's requests still under way answer within this test, not in the next one's set-up. */
    @After
    public void stopCloud() {
        okhttp3.Dispatcher calls = OkHttpSingleton.getOkHttpSingleton().getClient().dispatcher();
        // The count is checked first because a call posts its callback to the main looper before
        // it leaves the dispatcher; the idle after it delivers those callbacks before the server
        // goes away.
        waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        cloud.stop();
    }

    /** Points the app at a server that answers every request with this body (status 200) until stopped. */
    protected HttpServer answering(String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; the actual port is read back for the property.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0, as an empty body gives, makes HttpServer send the body chunked rather
            // than with a fixed length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The property stays set and the server keeps running after this returns; the caller must
        // stop the server, and requests keep going to this address until the property changes.
        System.setProperty("bledoor.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the HTTP answers arrive there). */
    protected void waitFor(BooleanSupplier condition) {
        // The 10-second deadline is only checked after a failed check, so a condition met on the
        // last pass still passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first runs callbacks already posted before the condition is read; with () ->
            // true this drains the looper once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForToast(String text) {
        // Only the most recent toast counts: a matching toast followed by another one is missed.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The account's manager grants from the stand-in's seed, stored as the auth tab's sync stores them. */
    protected void storeAdminGrants(String username) throws Exception {
        // Grants of other owners are skipped; a missing key in the server's JSON throws and fails
        // the test.
        JSONArray grants = cloud.state().getJSONArray("managerAuths");
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.getJSONObject(i);
            if (!grant.getString("owner").equals(username)) {
                continue;
            }
            TitleMapAdmin title = new TitleMapAdmin();
            title.setSerialNumber(grant.getString("serialNumber"));
            title.setManagername(grant.getString("managername"));
            title.setManagerUsername(grant.getString("managerUsername"));
            title.setAddrType(grant.getInt("addrType"));
            title.setAddr(grant.getString("addr"));
            title.setStartTime(grant.getLong("startTime"));
            title.setEndTime(grant.getLong("endTime"));
            TitleHelperAdmin.insert(context(), username, title);
            // Each door id is looked up in the state's doors object for its name, key, gs_mac and
            // sn, and becomes one row tied to the grant's serial number.
            JSONArray doors = grant.getJSONArray("doors");
            for (int d = 0; d < doors.length(); d++) {
                JSONObject door = cloud.state().getJSONObject("doors").getJSONObject(doors.getString(d));
                AuthMsgMap map = new AuthMsgMap();
                map.setSerialNumber(title.getSerialNumber());
                map.setName(door.getString("name"));
                map.setDoor_id(doors.getString(d));
                map.setAuthMsg(door.getString("key"));
                // -1 is the value havaOpenNum treats as having opens left even when some are used,
                // as SqlHelpersTest shows.
                map.setOpenNumber(-1);
                map.setGs_mac(door.getString("gs_mac"));
                map.setSn(door.getString("sn"));
                // Validity and time window come from the grant, so every door of one grant shares
                // them.
                map.setEffective(grant.getInt("effective"));
                map.setStartTime(grant.getLong("startTime"));
                map.setEndTime(grant.getLong("endTime"));
                map.setManagerUsername(title.getManagerUsername());
                AuthMsgHelper.insert(context(), username, map);
            }
        }
    }

    /** The first view of a type in a view tree (a dialog's or popup's content). */
    protected static <V extends View> V find(View root, Class<V> type) {
        // Searches depth first, root before children and children in order, returning the first
        // match, or null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Bluetooth as the host turns it on, with the app's Bluetooth permissions granted. */
    protected BluetoothAdapter bluetooth() {
        // Permissions are granted before the adapter is handed out, so permission checks in the
        // app see them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Creates the door service and lets bindService reach it, as Android would. */
    protected BluetoothLeService bindableService() {
        // setupService creates the service and runs its creation; the binder from onBind(null) is
        // registered for the service's component so bindService in the app receives it.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), BluetoothLeService.class), service.onBind(null));
        return service;
    }

    /**
     * The phone as the main screen needs it: Bluetooth LE on, location granted, an accelerometer,
     * media that plays, and the door service reachable by bindService.
     */
    protected BluetoothAdapter phone() {
        BluetoothAdapter adapter = bluetooth();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Every media source reports a duration of 200 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        bindableService();
        return adapter;
    }

    /** The broadcasts the app sent with this action. */
    protected long broadcasts(String action) {
        // Counts every matching broadcast since the test began, so callers compare with a count
        // taken earlier.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).count();
    }

    /** The account as LoginActivity leaves it after a successful login. */
    protected void signIn(String username, String password) {
        try {
            // Sets the account's device to this host's LoginActivity.deviceId, then stores the
            // credentials and the logged-in flag in CloudConfig without going through the login
            // screen.
            cloud.account(username).put("device", LoginActivity.deviceId(context()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        CloudConfig.getCloudConfig().putString(context(), "key_username", username);
        CloudConfig.getCloudConfig().putString(context(), "key_password", password);
        CloudConfig.getCloudConfig().putBoolean(context(), "key_logined", true);
    }
}
