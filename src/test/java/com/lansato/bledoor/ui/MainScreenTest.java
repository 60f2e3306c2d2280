/*
 * Drives MainFragmentTabs, the tabbed home screen, through login, door scanning and opening, the
 * hidden settings and log dialogs, the menus, session checks, push messages and the friends tab.
 * Each test gets a Bluetooth adapter from phone() with door D001 installed on it. start() keeps
 * the controller so leave() can end the screen after the test. Screens the main screen starts for
 * a result are built separately, and roundTrip() feeds their answer back. State shared between the
 * screens lives in CloudConfig, the "door_ble" preferences and the fake cloud's list of recorded
 * calls.
 */
package com.lansato.bledoor.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lansato.bledoor.AppTest;
import com.lansato.bledoor.AutoLogin;
import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.services.BluetoothLeService;
import com.lansato.bledoor.services.ScanInfoMain;
import com.lansato.bledoor.sql.OpenSuccessHelper;
import com.lansato.bledoor.sql.TitleHelperAdmin;
import com.lansato.bledoor.stub.DoorDevice;
import com.umeng.message.PushAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
    private static final String OWNER = "13800000001";
    /**
     * Always the current screen's controller; tests that end a screen themselves either replace it
     * through start() or set it to null so leave() doesn't end it twice.
     */
    private ActivityController<MainFragmentTabs> controller;
    private MainFragmentTabs main;
    private BluetoothAdapter adapter;
    private DoorDevice gate;

    @Before
    public void host() throws Exception {
        adapter = phone();
        gate = new DoorDevice(cloud, "D001");
        gate.install(adapter);
    }

    @After
    public void leave() {
        // Null only when no screen was started or a test dropped the controller on purpose.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * setup() runs create through resume; the wait after it gives the screen's startup work a
     * turn.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainFragmentTabs.class, intent);
        main = controller.setup().get();
        waitFor(() -> true);
    }

    /**
     * Credentials and admin grants are stored before the screen is created, so it starts logged in
     * instead of sending the user to LoginActivity.
     */
    private void startLoggedIn() throws Exception {
        signIn(OWNER, "123456");
        storeAdminGrants(OWNER);
        start(new Intent(context(), MainFragmentTabs.class));
    }

    /** The screen the main screen started for a result comes back with this result. */
    private Intent roundTrip(int resultCode) {
        // Takes the pending start-for-result request, then delivers the result between stop and
        // restart, the order Android uses. Whatever the screen does on restart or resume therefore
        // sees the result already handled.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        shadowOf(main).receiveResult(started, resultCode, null);
        controller.restart().resume();
        waitFor(() -> true);
        return started;
    }

    private SharedPreferences prefs() {
        // Preferences file "door_ble" in private mode (0); the settings screens write to it and
        // the main screen reads it.
        return context().getSharedPreferences("door_ble", 0);
    }

    /**
     * The hidden entries react only to a second tap, as hiddenSettingsAskForTheKey shows.
     */
    private void doubleTap(int id) {
        main.findViewById(id).performClick();
        main.findViewById(id).performClick();
    }

    @Test
    public void startLogsInThenShowsTheDoorTabAndScans() {
        // With no stored login, the screen shows the "ble" tab and starts LoginActivity for a
        // result.
        start(new Intent(context(), MainFragmentTabs.class));
        assertEquals("ble", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        Intent login = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText(OWNER);
        ((EditText) screen.findViewById(R.id.password)).setText("123456");
        screen.findViewById(R.id.login).performClick();
        waitFor(screen::isFinishing);
        // Returning OK from the login screen makes the main screen bind the service, start an LE
        // scan and enable auto login.
        roundTrip(Activity.RESULT_OK);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(CloudConfig.getCloudConfig().getBoolean(context(), "autologin_canrun"));
        // One advertisement at -50 dBm puts the gate into the door list.
        gate.advertise(adapter, -50);
        ListView doors = main.findViewById(R.id.listView);
        waitFor(() -> doors.getAdapter().getCount() == 1);
    }

    @Test
    public void doorTabListsDoorsAndATapOpens() throws Exception {
        // Two recorded opens: D001 under an old name, and D002 at a mac no device advertises. Both
        // are listed before any scan result arrives.
        OpenSuccessHelper.recordOpen(context(), OWNER, "旧名", gate.mac, "D001");
        OpenSuccessHelper.recordOpen(context(), OWNER, "1栋车库", "C0:11:22:33:44:02", "D002");
        startLoggedIn();
        ListView doors = main.findViewById(R.id.listView);
        waitFor(() -> doors.getAdapter().getCount() == 2);
        gate.advertise(adapter, -50);
        waitFor(() -> ((ScanInfoMain) doors.getAdapter().getItem(0)).getRssi() == -50);
        // The advertisement replaces the old name with the device's name, both in the list and in
        // the stored open records.
        assertEquals("1栋大门", ((ScanInfoMain) doors.getAdapter().getItem(0)).getName());
        assertEquals("1栋大门", OpenSuccessHelper.queryOpenSuccessMaps(context(), OWNER).get(0).getName());

        shadowOf(doors).performItemClick(0);
        // A tap opens the gate over Bluetooth and also calls owner_auth/unlock on the cloud; the
        // door animation then gets a bitmap background.
        waitFor(() -> gate.opened == 1 && cloud.calls.contains("owner_auth/unlock"));
        waitFor(() -> main.findViewById(R.id.anim_door).getBackground() instanceof BitmapDrawable);
        waitForToast("开门成功");
    }

    @Test
    public void manualVolumeAndShakeOpenTheNearestDoor() throws Exception {
        // The "all", "volume" and "shake" switches make the manual button visible and enable the
        // volume and shake triggers.
        prefs().edit().putBoolean("all", true).putBoolean("volume", true).putBoolean("shake", true).commit();
        startLoggedIn();
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.btnManual).getVisibility());
        main.findViewById(R.id.btnManual).performClick();
        gate.advertise(adapter, -60);
        // The manual tap comes before the advertisement, so the looper is run two seconds ahead
        // for the scan result to be handled and the gate opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> gate.opened == 1);

        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // Raising the music volume and announcing a Settings.System change counts as a volume
        // trigger, so the next advertisement opens the gate a second time.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
        context().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        gate.advertise(adapter, -60);
        waitFor(() -> gate.opened == 2);

        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        // Acceleration of 30 on x with 9.8 on z is sent as a shake, so the next advertisement
        // opens the gate a third time.
        SensorEvent shake = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[]{30, 0, 9.8f}).build();
        shadowOf(sensors).sendSensorEventToListeners(shake);
        gate.advertise(adapter, -60);
        waitFor(() -> gate.opened == 3);
    }

    @Test
    public void hiddenSettingsAskForTheKey() throws Exception {
        startLoggedIn();
        main.findViewById(R.id.hideSetting).performClick();
        assertNull("one tap opens nothing", ShadowDialog.getLatestDialog());
        // The empty key and the wrong key each toast their own string resource; the dialog has to
        // be reopened with a double tap for each attempt.
        String[][] keys = {{"", "empty_key"}, {"1234", "wrong_key"}};
        for (String[] key : keys) {
            doubleTap(R.id.hideSetting);
            ((EditText) dialogView().findViewById(R.id.input)).setText(key[0]);
            dialogView().findViewById(R.id.ok).performClick();
            assertEquals(context().getString(key[1].equals("empty_key") ? R.string.empty_key : R.string.wrong_key),
                    ShadowToast.getTextOfLatestToast());
        }
        doubleTap(R.id.hideSetting);
        ((EditText) dialogView().findViewById(R.id.input)).setText("2015");
        // The accepted key starts ThresholdActivity for a result instead of toasting.
        dialogView().findViewById(R.id.ok).performClick();
        Intent threshold = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(ThresholdActivity.class.getName(), threshold.getComponent().getClassName());
        ThresholdActivity screen = Robolectric.buildActivity(ThresholdActivity.class, threshold).setup().get();
        ((RadioButton) screen.findViewById(R.id.rb_auto)).setChecked(true);
        ((EditText) screen.findViewById(R.id.near_value)).setText("30");
        // Back saves the auto mode with near value 30 into "near_value". With that stored, an
        // advertisement at -45 opens the gate without any tap.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(30, prefs().getInt("near_value", 0));
        roundTrip(Activity.RESULT_OK);
        gate.advertise(adapter, -45);
        waitFor(() -> gate.opened == 1);
    }

    @Test
    public void hiddenLogShowsTheExchangeAndItsHistory() throws Exception {
        startLoggedIn();
        // The log dialog follows the exchange live. The positive button turns its text colour to
        // 0xffff0000, and the neutral button starts HistoryActivity, which shows the same trigger
        // line from the stored history.
        doubleTap(R.id.hideLog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView log = dialog.findViewById(R.id.text_log);
        main.findViewById(R.id.btnManual).performClick();
        waitFor(() -> log.getText().toString().contains("触发方式 手动开锁"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> log.getCurrentTextColor() == 0xffff0000);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class, history).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.text_log)).getText().toString().contains("触发方式 手动开锁"));
    }

    @Test
    public void menuSettingsAndLogout() throws Exception {
        startLoggedIn();
        // Switching sw_all on and coming back with RESULT_CANCELED still shows the manual button,
        // so the setting is read again whatever the result code.
        shadowOf(main).clickMenuItem(1);
        Intent settings = shadowOf(main).peekNextStartedActivityForResult().intent;
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        ((android.widget.CompoundButton) screen.findViewById(R.id.sw_all)).setChecked(true);
        roundTrip(Activity.RESULT_CANCELED);
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.btnManual).getVisibility());

        // Menu item 2 is the About screen. Its logout sets RESULT_OK, and after the round trip the
        // logged-in flag is false.
        shadowOf(main).clickMenuItem(2);
        Intent about = shadowOf(main).peekNextStartedActivityForResult().intent;
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("蓝牙门禁 1.0", ((TextView) aboutScreen.findViewById(R.id.version)).getText().toString());
        aboutScreen.findViewById(R.id.logout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(aboutScreen).getResultCode());
        roundTrip(Activity.RESULT_OK);
        assertFalse(CloudConfig.getCloudConfig().getBoolean(context(), "key_logined"));
        // With the recorded calls cleared, two auto-login intervals pass with no app/login call
        // and with the auto-login flag off; the login screen is then the next started request.
        cloud.calls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * AutoLogin.INTERVAL));
        assertFalse("auto login ends with the logout", CloudConfig.getCloudConfig().getBoolean(context(), "autologin_canrun"));
        assertFalse(cloud.calls.contains("app/login"));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The "logged in elsewhere" warning: the tables and the login are gone, and OK opens the login screen. */
    private void warnedAndLoggedOut() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(TitleHelperAdmin.queryAdmin(context(), OWNER).isEmpty());
        assertFalse(CloudConfig.getCloudConfig().getBoolean(context(), "key_logined"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // Clearing the dialogs lets the next wait for a dialog see only a new one.
        ShadowDialog.reset();
    }

    @Test
    public void sessionChecksLogOutOnStatus3Then0() throws Exception {
        // The 300 ms delay makes the session replies arrive after the screen has started. With the
        // account's device changed, the first check logs the user out.
        cloud.latency = 300;
        signIn(OWNER, "123456");
        cloud.account(OWNER).put("device", "ANOTHER");
        storeAdminGrants(OWNER);
        start(new Intent(context(), MainFragmentTabs.class));
        warnedAndLoggedOut();
        // The second pass stores a wrong password; coming back from the login screen runs the
        // check again, and it fails on the password.
        signIn(OWNER, "wrong");
        storeAdminGrants(OWNER);
        roundTrip(Activity.RESULT_OK);
        warnedAndLoggedOut();
    }

    @Test
    public void autoLoginRefusal() throws Exception {
        startLoggedIn();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(CloudConfig.getCloudConfig().getBoolean(context(), "autologin_canrun"));
        // Changing the password in the cloud makes the auto login after one INTERVAL fail, which
        // shows a dialog and clears the logged-in flag.
        cloud.account(OWNER).put("password", "changed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoLogin.INTERVAL));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(CloudConfig.getCloudConfig().getBoolean(context(), "key_logined"));
    }

    @Test
    public void aNewProcessChecksTheDeviceAgain() throws Exception {
        startLoggedIn();
        // The screen is stopped and its controller dropped so leave() won't touch it. Running
        // Application.onCreate again makes the next start verify the device ID with the cloud.
        controller.pause().stop();
        controller = null;
        cloud.calls.clear();
        RuntimeEnvironment.getApplication().onCreate();
        start(new Intent(context(), MainFragmentTabs.class));
        waitFor(() -> cloud.calls.contains("door/verifyDeviceID"));
        assertTrue(CloudConfig.getCloudConfig().getBoolean(context(), "autologin_canrun"));
    }

    @Test
    public void clockFarOffAndBluetoothOff() throws Exception {
        // Bluetooth turning off before anyone has logged in must be handled without failing; the
        // adapter is set back on before the logged-in part.
        start(new Intent(context(), MainFragmentTabs.class));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
        context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        waitFor(() -> true);
        controller.pause().stop().destroy();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);

        startLoggedIn();
        // An ACTION_CHECK_TIME broadcast makes the main screen show a dialog, which the test name
        // ties to a clock that is far off.
        context().sendBroadcast(new Intent(BluetoothLeService.ACTION_CHECK_TIME));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Bluetooth turning off while the user is logged in removes every LE scan callback.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
        context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        waitFor(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void pushMessagesPickTheirTabAndBackGoesHome() throws Exception {
        startLoggedIn();
        // deliver returns true while the channel is registered. The pushed AUTH_APPLY message
        // starts a main screen carrying it as the "msg" extra, and that new screen replaces the
        // first one.
        assertTrue(PushAgent.getInstance(context()).deliver(MainFragmentTabs.AUTH_APPLY));
        Intent pushed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainFragmentTabs.AUTH_APPLY, pushed.getIntExtra("msg", -1));
        ActivityController<MainFragmentTabs> first = controller;
        start(pushed);
        first.pause().stop().destroy();
        assertTrue("the pushed screen keeps the channel on", PushAgent.getInstance(context()).deliver(1));
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals("auth", tabs.getCurrentTabTag());
        waitFor(() -> ((RadioGroup) main.findViewById(R.id.segmentGroup)).getCheckedRadioButtonId() == R.id.rb4);

        // Back on the main screen starts the home screen instead of finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        controller.pause().stop().destroy();
        // Once the last main screen is destroyed, deliver returns false.
        assertFalse("unregistered when the last screen ends", PushAgent.getInstance(context()).deliver(1));
        // A MGR_ADD message selects rb2, and a FRI_ACCEPT message opens the "friends" tab.
        start(new Intent(context(), MainFragmentTabs.class).putExtra("msg", MainFragmentTabs.MGR_ADD));
        waitFor(() -> ((RadioGroup) main.findViewById(R.id.segmentGroup)).getCheckedRadioButtonId() == R.id.rb2);
        controller.pause().stop().destroy();
        start(new Intent(context(), MainFragmentTabs.class).putExtra("msg", MainFragmentTabs.FRI_ACCEPT));
        assertEquals("friends", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void friendsTabAndUpdateOffer() throws Exception {
        // A cloud version code of 2 makes the started screen offer an update; its positive button
        // starts an ACTION_VIEW intent.
        cloud.state().getJSONObject("version").put("versionCode", 2).put("versionName", "2.0");
        startLoggedIn();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab 1 hosts the "friends" fragment, whose list first holds the one friend in the cloud
        // state.
        waitFor(() -> true);
        ListView friends = find(main.getSupportFragmentManager().findFragmentByTag("friends").getView(), ListView.class);
        waitFor(() -> friends.getAdapter().getCount() == 1 && "李四  13800000002".equals(friends.getAdapter().getItem(0)));
        // A friend added in the cloud state appears only after the refresh broadcast, which makes
        // the list load again.
        cloud.state().getJSONObject("friends").getJSONArray(OWNER).put(new JSONObject("{account:'13800000003',name:'王五'}"));
        main.sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_REFRESH_MENU"));
        waitFor(() -> friends.getAdapter().getCount() == 2);
    }
}
