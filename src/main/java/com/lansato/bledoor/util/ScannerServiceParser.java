/*
 * Splits a BLE advertising record into its structures once and answers two questions from them:
 * the device name, and whether a given service UUID is advertised. Both public methods read index
 * triples into the original array, so no bytes are copied.
 */
package com.lansato.bledoor.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads standard advertising data: a sequence of structures [length][type][data].
 */
public class ScannerServiceParser {
    private static final int SHORTENED_NAME = 0x08;
    private static final int COMPLETE_NAME = 0x09;
    private static final long BASE_LSB = 0x800000805f9b34fbL;
    private static final long BASE_MSB = 0x0000000000001000L;

    /** The well-formed structures, each as {type, first data byte, end}; a malformed one ends the list. */
    private static List<int[]> structures(byte[] record) {
        List<int[]> found = new ArrayList<int[]>();
        int i = 0;
        // A zero length byte marks the padding at the end of a record; i + 1 < length makes sure
        // the type byte exists.
        while (record != null && i + 1 < record.length && record[i] != 0) {
            int length = record[i] & 0xff;
            if (i + 1 + length > record.length) {
                break;
            }
            found.add(new int[]{record[i + 1] & 0xff, i + 2, i + 1 + length});
            // The length byte counts type plus data, so a structure takes length + 1 bytes: in 02
            // 01 06 03 03 0F 18 the first starts at 0 with data [2,3), the second at 3 with data
            // [5,7).
            i += length + 1;
        }
        return found;
    }

    /** The local name, complete or shortened; "" when there is none. */
    public static String decodeDeviceName(byte[] scanRecord, String charset) {
        for (int[] s : structures(scanRecord)) {
            if (s[0] == SHORTENED_NAME || s[0] == COMPLETE_NAME) {
                try {
                    return new String(scanRecord, s[1], s[2] - s[1], charset);
                } catch (UnsupportedEncodingException e) {
                    return "";
                }
            }
        }
        return "";
    }

    /** True when a service UUID list (16-, 32- or 128-bit, complete or not) holds the uuid. */
    public static boolean decodeDeviceAdvData(byte[] scanRecord, UUID uuid) {
        for (int[] s : structures(scanRecord)) {
            int size = s[0] == 0x02 || s[0] == 0x03 ? 2 : s[0] == 0x04 || s[0] == 0x05 ? 4 : s[0] == 0x06 || s[0] == 0x07 ? 16 : 0;
            for (int p = s[1]; size > 0 && p + size <= s[2]; p += size) {
                ByteBuffer data = ByteBuffer.wrap(scanRecord, p, size).order(ByteOrder.LITTLE_ENDIAN);
                // Short UUIDs expand onto the Bluetooth base UUID in bits 32-63 of the high half:
                // 0x180F becomes high 0x0000180F00001000, and masking stops 0xFEAA from
                // sign-extending. In 128-bit ones the little-endian low half comes first; getLong
                // takes absolute array indices.
                UUID found = size == 16 ? new UUID(data.getLong(p + 8), data.getLong(p))
                        : new UUID(BASE_MSB | ((size == 2 ? data.getShort() & 0xffffL : data.getInt() & 0xffffffffL) << 32), BASE_LSB);
                if (found.equals(uuid)) {
                    return true;
                }
            }
        }
        return false;
    }
}
