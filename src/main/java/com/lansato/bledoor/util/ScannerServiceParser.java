package com.lansato.bledoor.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Reads standard advertising data: a sequence of structures [length][type][data].
 */
public class ScannerServiceParser {
    private static final int SHORTENED_NAME = 0x08;
    private static final int COMPLETE_NAME = 0x09;
    private static final long BASE_LSB = 0x800000805f9b34fbL;
    private static final long BASE_MSB = 0x0000000000001000L;

    /** The local name, complete or shortened; "" when there is none. */
    public static String decodeDeviceName(byte[] scanRecord, String charset) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xff;
            int type = scanRecord[i + 1] & 0xff;
            if (i + 1 + length > scanRecord.length) {
                break;
            }
            if (type == SHORTENED_NAME || type == COMPLETE_NAME) {
                try {
                    return new String(scanRecord, i + 2, length - 1, charset);
                } catch (UnsupportedEncodingException e) {
                    return "";
                }
            }
            i += length + 1;
        }
        return "";
    }

    /** True when a service UUID list (16-, 32- or 128-bit, complete or not) holds the uuid. */
    public static boolean decodeDeviceAdvData(byte[] scanRecord, UUID uuid) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xff;
            int type = scanRecord[i + 1] & 0xff;
            if (i + 1 + length > scanRecord.length) {
                break;
            }
            int size = type == 0x02 || type == 0x03 ? 2 : type == 0x04 || type == 0x05 ? 4 : type == 0x06 || type == 0x07 ? 16 : 0;
            for (int p = i + 2; size > 0 && p + size <= i + 1 + length; p += size) {
                ByteBuffer data = ByteBuffer.wrap(scanRecord, p, size).order(ByteOrder.LITTLE_ENDIAN);
                UUID found = size == 16 ? new UUID(data.getLong(p + 8), data.getLong(p))
                        : new UUID(BASE_MSB | ((size == 2 ? data.getShort() & 0xffffL : data.getInt() & 0xffffffffL) << 32), BASE_LSB);
                if (found.equals(uuid)) {
                    return true;
                }
            }
            i += length + 1;
        }
        return false;
    }
}
