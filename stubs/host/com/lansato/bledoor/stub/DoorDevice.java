/*
 * Hooks into the app's GATT connection through Robolectric's Bluetooth shadows. The accept method
 * wraps the app's callback, so each service discovery and each write also triggers the door's
 * reply. Every reply and connection change is posted to the main looper, so a test sees them only
 * after it runs that looper. The opened field counts accepted keys.
 */
package com.lansato.bledoor.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.lansato.bledoor.data.BleUUID;
import com.lansato.bledoor.network.CmdHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a door device (hardware): its advertising data and the door side of the BLE
 * exchange, on Robolectric's Bluetooth shadows. Its id, name, address and the key it accepts come
 * from the cloud stand-in's seed data. On connection it offers the door service; after discovery it
 * notifies HELLO with its clock; an OPEN carrying its key opens it (RESULT 1), any other key is
 * refused (RESULT 0).
 */
public class DoorDevice {
    public final String doorId;
    public final String name;
    public final String mac;
    private final String key;
    /** Added to the phone's clock for the door's. */
    public long clockSkew;
    /** Drops the link instead of answering the key. */
    public boolean breakLink;
    public int opened;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DoorDevice(CloudServer cloud, String doorId) throws JSONException {
        JSONObject door = cloud.state().getJSONObject("doors").getJSONObject(doorId);
        this.doorId = doorId;
        this.name = door.getString("name");
        this.mac = door.getString("mac");
        this.key = door.getString("key");
    }

    /** Makes the door reachable through the adapter: the app's connectGatt reaches this door. */
    public BluetoothDevice install(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        return device;
    }

    /** Delivers one advertisement to every running scan. */
    public void advertise(BluetoothAdapter adapter, int rssi) {
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        BluetoothDevice device = install(adapter);
        for (BluetoothAdapter.LeScanCallback callback : shadow.getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, advertisingData());
        }
    }

    /** Flags, the complete local name and the complete list of 128-bit service UUIDs. */
    public byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(BleUUID.WRT_SERVICE_UUID.getLeastSignificantBits()).putLong(BleUUID.WRT_SERVICE_UUID.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        return out.toByteArray();
    }

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(BleUUID.WRT_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUUID.WRT_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleUUID.WRT_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
                ByteBuffer hello = ByteBuffer.allocate(4).putInt((int) ((System.currentTimeMillis() + clockSkew) / 1000));
                byte[] payload = concat(hello.array(), doorId.getBytes(StandardCharsets.UTF_8));
                send(g, notify, CmdHelper.command(CmdHelper.HELLO, payload));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] written = c.getValue();
                if (breakLink) {
                    handler.post(() -> Shadow.<ShadowBluetoothDevice>extract(g.getDevice())
                            .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
                    return;
                }
                boolean open = written != null && written.length > 1 && written[0] == CmdHelper.OPEN
                        && new String(Arrays.copyOfRange(written, 1, written.length), StandardCharsets.UTF_8).equals(key);
                opened += open ? 1 : 0;
                send(g, notify, new byte[]{CmdHelper.RESULT, (byte) (open ? 1 : 0)});
            }
        });
        handler.post(() -> Shadow.<ShadowBluetoothDevice>extract(gatt.getDevice())
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private void send(final BluetoothGatt gatt, final BluetoothGattCharacteristic notify, final byte[] value) {
        handler.post(() -> {
            notify.setValue(value);
            Shadow.<ShadowBluetoothGatt>extract(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        });
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
