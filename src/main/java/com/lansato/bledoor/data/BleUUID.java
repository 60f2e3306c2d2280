package com.lansato.bledoor.data;

import java.util.UUID;

/**
 * The door's Bluetooth LE service and its two characteristics.
 */
public class BleUUID {
    public static final UUID WRT_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /** The app writes its commands here. */
    public static final UUID WRT_WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** The door notifies its id and clock, then the result, here. */
    public static final UUID WRT_NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
}
