/*
 * Checks the per-account door tables: AuthMsgHelper answers about opens left and validity and
 * looks rows up by serial, sn or door id, while OpenSuccessHelper counts successful opens per mac.
 * Each account name gets its own database.
 */
package com.lansato.bledoor.sql;

import android.content.Context;

import com.lansato.bledoor.sql.map.AuthMsgMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SqlHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * sn is set to SN- plus the door id, which queryDoorId later looks up.
     */
    private void door(String user, String serial, String doorId, int open, int used) {
        AuthMsgMap map = new AuthMsgMap();
        map.setSerialNumber(serial);
        map.setDoor_id(doorId);
        map.setSn("SN-" + doorId);
        map.setOpenNumber(open);
        map.setUsedOpenNumber(used);
        map.setEffective(1);
        AuthMsgHelper.insert(context, user, map);
    }

    @Test
    public void opensLeftAndEffective() {
        // -1 with 7 used counts as opens left; 5 of 5 used does not; S3 passes because D3 has one
        // left though D4 has none; an unknown serial gives false.
        door("a", "S1", "D1", -1, 7);
        door("a", "S2", "D2", 5, 5);
        door("a", "S3", "D3", 5, 4);
        door("a", "S3", "D4", 0, 0);
        assertTrue(AuthMsgHelper.havaOpenNum(context, "a", "S1"));
        assertFalse(AuthMsgHelper.havaOpenNum(context, "a", "S2"));
        assertTrue(AuthMsgHelper.havaOpenNum(context, "a", "S3"));
        assertFalse(AuthMsgHelper.havaOpenNum(context, "a", "S9"));

        AuthMsgHelper.modifyInvalid(context, "a", "S3");
        // Index 1 is D4, relying on rows coming back in insert order.
        assertEquals(0, AuthMsgHelper.queryAuthMsg(context, "a", "S3").get(1).getEffective());
        assertEquals(1, AuthMsgHelper.queryAuthMsg(context, "a", "S1").get(0).getEffective());
        AuthMsgHelper.updateStatus(context, "a", "S3", 1);
        assertEquals(1, AuthMsgHelper.queryAuthMsg(context, "a", "S3").get(0).getEffective());
        assertEquals("D2", AuthMsgHelper.queryDoorId(context, "a", "SN-D2"));
        assertEquals(1, AuthMsgHelper.queryAuthMsg1(context, "a", "D4").size());

        AuthMsgHelper.deleteAuthMsgHelper(context, "a", "S3");
        assertTrue(AuthMsgHelper.queryAuthMsg(context, "a", "S3").isEmpty());
        assertTrue("one database per account", AuthMsgHelper.queryAuthMsg(context, "b", "S1").isEmpty());
    }

    @Test
    public void opensAreCountedByMac() {
        assertEquals(0, OpenSuccessHelper.getCount(context, "a", "C0:01"));
        // Each recordOpen adds a row, so two calls give a count of 2.
        OpenSuccessHelper.recordOpen(context, "a", "Gate", "C0:01", "D1");
        OpenSuccessHelper.recordOpen(context, "a", "Gate", "C0:01", "D1");
        assertEquals(2, OpenSuccessHelper.getCount(context, "a", "C0:01"));
        assertEquals("C0:01", OpenSuccessHelper.queryMac(context, "a", "D1"));
        OpenSuccessHelper.changeName(context, "a", "C0:01", "Front");
        assertEquals("Front", OpenSuccessHelper.queryOpenSuccessMaps(context, "a").get(0).getName());
        // A mac with no record gives null.
        assertNull(OpenSuccessHelper.queryDoorId(context, "a", "C0:02"));
    }
}
