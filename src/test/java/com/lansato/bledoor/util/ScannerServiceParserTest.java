/*
 * Tests ScannerServiceParser on raw BLE advertising records and the sort order of ScanInfoMain.
 * Each record is a run of structures, each a length byte, a type byte and data; the length counts
 * the type byte plus the data. The tests cover reading names and service lists, stopping on
 * malformed lengths, and ranking scan results.
 */
package com.lansato.bledoor.util;

import com.lansato.bledoor.data.BleUUID;
import com.lansato.bledoor.services.ScanInfoMain;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScannerServiceParserTest {
    /**
     * Packs int literals into bytes; the cast keeps the low 8 bits, so 0xff becomes -1 and 0xf0
     * becomes -16. This lets the tables be written as unsigned values.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void namesAndServiceLists() {
        // Four structures follow: flags, a shortened local name of three letters, a 16-bit service
        // list and a 128-bit service list, each led by its own length byte.
        byte[] record = bytes(2, 0x01, 0x06, 4, 0x08, 'A', 'b', 'c', 5, 0x03, 0x0d, 0x18, 0xf0, 0xff,
                17, 0x07, 0xfb, 0x34, 0x9b, 0x5f, 0x80, 0, 0, 0x80, 0, 0x10, 0, 0, 0xf1, 0xff, 0, 0, 0, 0);
        assertEquals("Abc", ScannerServiceParser.decodeDeviceName(record, "UTF-8"));
        assertTrue("16-bit list", ScannerServiceParser.decodeDeviceAdvData(record, BleUUID.WRT_SERVICE_UUID));
        assertTrue("128-bit list", ScannerServiceParser.decodeDeviceAdvData(record, BleUUID.WRT_NOTIFY_UUID));
        assertFalse(ScannerServiceParser.decodeDeviceAdvData(record, UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb")));
        // A record holding only a flags structure has no name structure, so the expected name is
        // the empty string.
        assertEquals("", ScannerServiceParser.decodeDeviceName(bytes(2, 0x01, 0x06), "UTF-8"));
    }

    @Test
    public void malformedRecordsStopTheParse() {
        // The length byte 9 claims more bytes than the three in the array, so no partial name is
        // returned.
        assertEquals("", ScannerServiceParser.decodeDeviceName(bytes(9, 0x09, 'A'), "UTF-8"));
        assertFalse(ScannerServiceParser.decodeDeviceAdvData(bytes(5, 0x03, 0xf0), BleUUID.WRT_SERVICE_UUID));
        // A zero length byte comes first, and the expected result is false even though a valid
        // 16-bit list follows it.
        assertFalse(ScannerServiceParser.decodeDeviceAdvData(bytes(0, 3, 0x03, 0xf0, 0xff), BleUUID.WRT_SERVICE_UUID));
        assertFalse(ScannerServiceParser.decodeDeviceAdvData(null, BleUUID.WRT_SERVICE_UUID));
    }

    @Test
    public void scanListSortsStrongestFirst() {
        List<ScanInfoMain> list = new ArrayList<ScanInfoMain>(Arrays.asList(new ScanInfoMain("far", "1", -90, 9),
                new ScanInfoMain("near", "2", -40, 0), new ScanInfoMain("mid", "3", -60, 1), new ScanInfoMain("mid2", "4", -60, 5)));
        // Collections.sort is stable, yet "mid2" is expected ahead of "mid" although both carry
        // -60. compareTo must therefore rank them by something beyond that value.
        Collections.sort(list);
        assertEquals(Arrays.asList("near", "mid2", "mid", "far"),
                Arrays.asList(list.get(0).getName(), list.get(1).getName(), list.get(2).getName(), list.get(3).getName()));
    }
}
