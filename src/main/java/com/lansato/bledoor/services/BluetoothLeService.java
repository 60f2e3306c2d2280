/*
 * A bound service that keeps at most one Bluetooth LE link to a door. Scan results land in inRange
 * and seen; connect, manualOpen and autoOpen pick a door and hand it to connectMac. The GATT
 * callbacks then run discovery, enable notifications, answer HELLO in hello and end through
 * finish, which broadcasts the outcome and closes the link. The gatt field marks the current link,
 * and closing it nulls the field first, so callbacks from an old link are dropped. clearConnect
 * stops scanning and auto mode, and onDestroy calls it.
 */
package com.lansato.bledoor.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.data.BleUUID;
import com.lansato.bledoor.network.CmdHelper;
import com.lansato.bledoor.sql.AuthMsgHelper;
import com.lansato.bledoor.sql.OpenSuccessHelper;
import com.lansato.bledoor.sql.map.AuthMsgMap;
import com.lansato.bledoor.util.ScannerServiceParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Opens doors over Bluetooth LE. It scans for doors advertising the door service, connects, and
 * answers the door's HELLO (id and clock) with the key of the account's record for that door
 * (see CmdHelper). Each step is broadcast as ACTION_LOG; the outcome as ACTION_DOORS_OPEN,
 * ACTION_DOORS_OPEN_NO, ACTION_NONE_DEVICE, ACTION_EXCEPTION or ACTION_CHECK_TIME.
 */
public class BluetoothLeService extends Service {
    private static final String ACTION = "com.lansato.bledoor.broadcast.";
    public static final String ACTION_DOORS_OPEN = ACTION + "ACTION_DOORS_OPEN";
    public static final String ACTION_DOORS_OPEN_NO = ACTION + "ACTION_DOORS_OPEN_NO";
    public static final String ACTION_NONE_DEVICE = ACTION + "ACTION_NONE_DEVICE";
    public static final String ACTION_EXCEPTION = ACTION + "ACTION_EXCEPTION";
    public static final String ACTION_CHECK_TIME = ACTION + "ACTION_CHECK_TIME";
    public static final String ACTION_SHAKE_MANUAL = ACTION + "ACTION_SHAKE_MANUAL";
    public static final String ACTION_LOG = ACTION + "ACTION_LOG";
    /** A door whose clock is further than this from the phone's is not opened. */
    static final long CLOCK_TOLERANCE = 5 * 60 * 1000;
    /** How long a manual open scans, and how long a scan result stays fresh. */
    static final long SCAN_WINDOW = 2000;

    /** The main door screen is active. */
    public static boolean booMain = true;
    /**
     * Set true in onCreate once the service exists.
     */
    public static boolean booStart;

    private final IBinder binder = new LocalBinder();
    /**
     * Holds the latest scan result per address. Entries are replaced on each advertisement and
     * never removed, so stale doors are filtered out by the times in seen.
     */
    private final Map<String, ScanInfo> inRange = new HashMap<String, ScanInfo>();
    /**
     * Holds the time in ms of the last advertisement per address. It is always written together
     * with inRange, so strongest finds a time for every inRange key.
     */
    private final Map<String, Long> seen = new HashMap<String, Long>();
    /**
     * Holds the addresses auto mode already connected to on the current approach. An address
     * leaves the set only after moving beyond far_value.
     */
    private final Set<String> autoOpened = new HashSet<String>();
    private Handler handler;
    private BluetoothAdapter adapter;
    private SensorManager sensorManager;
    /**
     * The current link, or null.
     */
    private BluetoothGatt gatt;
    private ScanInfo door;
    /**
     * True once an outcome was broadcast for the current link; connectMac resets it.
     */
    private boolean done;
    private boolean scanning;
    private boolean auto;
    /**
     * Time in ms of the last shake broadcast, used to keep the two-second gap.
     */
    private long lastShake;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Scan results are posted to this handler, so inRange, seen and autoOpened are touched
        // only on the main thread; manualRunnable runs here too.
        handler = new Handler(Looper.getMainLooper());
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without a Bluetooth manager leaves adapter null, and connectMac, startScan and
        // clearConnect all check for that.
        adapter = manager == null ? null : manager.getAdapter();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // Without an accelerometer there are no shake broadcasts; onDestroy unregisters the
            // listener either way.
            sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        booStart = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        clearConnect();
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
        super.onDestroy();
    }

    /** Opens the door with this address; one no scan has seen keeps the name it was stored under. */
    public void connect(String mac) {
        ScanInfo known = inRange.get(mac);
        String username = CloudConfig.getCloudConfig().getString(this, "key_username");
        // connectMac never reads the rssi of 0 given to a door that no scan has seen.
        connectMac(known != null ? known : new ScanInfo(OpenSuccessHelper.queryName(this, username, mac), mac, 0), false);
    }

    public void connectMac(ScanInfo info, boolean autoConnect) {
        if (adapter == null || !adapter.isEnabled()) {
            log("蓝牙未开启");
            broadcast(ACTION_DOORS_OPEN_NO);
            return;
        }
        // Only one link is kept. The previous one is closed before the new one opens, and because
        // closeGatt nulls the field first, the old link's late callbacks are dropped.
        closeGatt();
        door = info;
        done = false;
        log("连接 " + info.getName() + " " + info.getAddress());
        // autoConnect is true only from auto mode, which lets the system connect whenever the door
        // becomes available. The outcome arrives in gattCallback.
        gatt = adapter.getRemoteDevice(info.getAddress()).connectGatt(this, autoConnect, gattCallback);
    }

    /** Opens the strongest door in range, scanning first when nothing fresh was seen. */
    public void manualOpen() {
        log("手动开门");
        ScanInfo best = strongest();
        if (best != null) {
            connectMac(best, false);
            return;
        }
        // startScan does nothing while a scan is already running, so a manual open during auto
        // mode reuses that scan.
        startScan();
        // After SCAN_WINDOW ms, manualRunnable picks from what the scan found; clearConnect
        // removes it if it is still pending.
        handler.postDelayed(manualRunnable, SCAN_WINDOW);
    }

    private final Runnable manualRunnable = new Runnable() {
        @Override
        public void run() {
            ScanInfo best = strongest();
            if (best == null) {
                log("附近没有门禁");
                broadcast(ACTION_NONE_DEVICE);
            } else {
                connectMac(best, false);
            }
        }
    };

    /** Keeps scanning and opens each door that comes near (see autoCheck). */
    public void autoOpen() {
        log("自动开门");
        auto = true;
        startScan();
    }

    /** Stops scanning and drops the link. */
    public void clearConnect() {
        // Turning auto off first stops a scan result that is already posted from starting a new
        // auto connect.
        auto = false;
        handler.removeCallbacks(manualRunnable);
        // stopLeScan is called only for a scan this service started, and scanning stays false
        // until startScan succeeds again.
        if (scanning && adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
        scanning = false;
        closeGatt();
    }

    private void startScan() {
        if (!scanning && adapter != null && adapter.isEnabled()) {
            // scanning takes the value startLeScan returns, so a scan that failed to start is
            // tried again on the next call.
            scanning = adapter.startLeScan(scanCallback);
            log("开始扫描");
        }
    }

    private ScanInfo strongest() {
        ScanInfo best = null;
        long now = System.currentTimeMillis();
        for (ScanInfo info : inRange.values()) {
            // A door qualifies when its signal is above -90 and it advertised within the last 2000
            // ms, and the highest rssi among those wins. For example, -60 beats -75, while a door
            // at -92 or last seen 3 s ago never qualifies. With equal signals, the door the map
            // yields first is kept.
            if (info.getRssi() > -90 && now - seen.get(info.getAddress()) <= SCAN_WINDOW
                    && (best == null || info.getRssi() > best.getRssi())) {
                best = info;
            }
        }
        return best;
    }

    /**
     * Auto mode reads near_value and far_value (door_ble) as distances on the scale -rssi - 20:
     * a door connects once it is nearer than near_value, and only again after it went further than
     * far_value.
     */
    private void autoCheck(ScanInfo info) {
        android.content.SharedPreferences prefs = getSharedPreferences("door_ble", MODE_PRIVATE);
        // With the defaults, rssi -40 gives distance 20 and connects, and rssi -90 gives 70 and
        // re-arms the door. Rssi -60 gives 40, which lies between the limits and changes nothing.
        int distance = -info.getRssi() - 20;
        if (distance >= prefs.getInt("far_value", 65)) {
            autoOpened.remove(info.getAddress());
        } else if (distance <= prefs.getInt("near_value", 25) && gatt == null && autoOpened.add(info.getAddress())) {
            connectMac(info, true);
        }
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Advertisements that do not carry the door service UUID are dropped before anything
            // is stored.
            if (!ScannerServiceParser.decodeDeviceAdvData(scanRecord, BleUUID.WRT_SERVICE_UUID)) {
                return;
            }
            final ScanInfo info = new ScanInfo(ScannerServiceParser.decodeDeviceName(scanRecord, "UTF-8"),
                    device.getAddress(), rssi);
            // The map updates and autoCheck are posted to handler rather than run in this
            // callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    inRange.put(info.getAddress(), info);
                    seen.put(info.getAddress(), System.currentTimeMillis());
                    if (auto) {
                        autoCheck(info);
                    }
                }
            });
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // closeGatt nulls gatt before disconnecting, so the disconnect it causes arrives here
            // and is dropped.
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                log("已连接，查找服务");
                // Notifications are enabled only after discovery finishes, in
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop before any outcome was broadcast is reported as ACTION_EXCEPTION.
                if (!done) {
                    finish(ACTION_EXCEPTION, "连接中断");
                }
                closeGatt();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(BleUUID.WRT_SERVICE_UUID);
            // A device that lacks the door service or its notify characteristic is refused and
            // disconnected.
            if (service == null || service.getCharacteristic(BleUUID.WRT_NOTIFY_UUID) == null) {
                finish(ACTION_DOORS_OPEN_NO, "不是门禁设备");
                return;
            }
            // After this the door's HELLO arrives in onCharacteristicChanged, and nothing is
            // written until then.
            g.setCharacteristicNotification(service.getCharacteristic(BleUUID.WRT_NOTIFY_UUID), true);
            log("等待门禁信息");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // Any frame that is neither HELLO nor RESULT is ignored.
            if (CmdHelper.isHello(data)) {
                hello(g, CmdHelper.helloDoorId(data), CmdHelper.helloClock(data));
            } else if (CmdHelper.isResult(data) && data[1] == 1) {
                String username = CloudConfig.getCloudConfig().getString(BluetoothLeService.this, "key_username");
                OpenSuccessHelper.recordOpen(BluetoothLeService.this, username, door.getName(), door.getAddress(),
                        CmdHelper.getInstance().getLastDoorId());
                finish(ACTION_DOORS_OPEN, "开门成功");
            } else if (CmdHelper.isResult(data)) {
                finish(ACTION_DOORS_OPEN_NO, "门禁拒绝开门");
            }
        }
    };

    /** Answers the door's HELLO with the key of the account's record for that door, if any is in force. */
    private void hello(BluetoothGatt g, String doorId, long doorClock) {
        log("门禁ID " + doorId);
        long now = System.currentTimeMillis();
        // The clock is checked before any record lookup. A door reporting 10:00:00 to a phone at
        // 10:06:00 is 360,000 ms off, beyond 300,000, and gets ACTION_CHECK_TIME.
        if (Math.abs(doorClock - now) > CLOCK_TOLERANCE) {
            finish(ACTION_CHECK_TIME, "门禁时间与手机时间不符");
            return;
        }
        String username = CloudConfig.getCloudConfig().getString(this, "key_username");
        AuthMsgMap record = null;
        // With no stored username no record is searched, and the door is refused.
        if (username != null) {
            for (AuthMsgMap map : AuthMsgHelper.queryAuthMsg1(this, username, doorId)) {
                // Records come in _id order, and the first one used is effective (1), inside its
                // inclusive start-to-end window and carrying a key, so a record ending exactly now
                // still counts.
                if (map.getEffective() == 1 && now >= map.getStartTime() && now <= map.getEndTime() && map.getAuthMsg() != null) {
                    record = map;
                    break;
                }
            }
        }
        if (record == null) {
            finish(ACTION_DOORS_OPEN_NO, "没有该门禁的授权");
            return;
        }
        // The write characteristic sits on the door service found in discovery. The write's
        // completion is not awaited, and the outcome comes later as a RESULT notification.
        BluetoothGattCharacteristic write = g.getService(BleUUID.WRT_SERVICE_UUID).getCharacteristic(BleUUID.WRT_WRITE_UUID);
        write.setValue(CmdHelper.getInstance().open(doorId, record.getAuthMsg()));
        g.writeCharacteristic(write);
        log("发送开门指令");
    }

    private void finish(String action, String message) {
        // done is set before the link closes, so the outcome is broadcast only once for this link.
        done = true;
        log(message);
        broadcast(action);
        closeGatt();
    }

    private void closeGatt() {
        if (gatt != null) {
            // The field is cleared before disconnect, so callbacks caused by this close see a
            // different gatt and are ignored; close then releases the link.
            BluetoothGatt old = gatt;
            gatt = null;
            old.disconnect();
            old.close();
        }
    }

    private final SensorEventListener shakeListener = new SensorEventListener() {
        /** A shake: an axis past shake_value (door_ble, m/s²), at most one each 2 s. */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The limit is read on every sensor event, so a changed shake_value applies at once.
            int limit = getSharedPreferences("door_ble", MODE_PRIVATE).getInt("shake_value", 15);
            float max = Math.max(Math.abs(event.values[0]), Math.max(Math.abs(event.values[1]), Math.abs(event.values[2])));
            long now = System.currentTimeMillis();
            // With the default of 15, readings (3, -18, 9) give 18, which counts as a shake if the
            // last one was over 2000 ms ago. Readings (3, 12, 9) give 12, which does not.
            if (max > limit && now - lastShake > 2000) {
                lastShake = now;
                broadcast(ACTION_SHAKE_MANUAL);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void log(String line) {
        // Each step is sent as an ACTION_LOG broadcast carrying the text in the extra named log.
        sendBroadcast(new Intent(ACTION_LOG).putExtra("log", line));
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }
}
