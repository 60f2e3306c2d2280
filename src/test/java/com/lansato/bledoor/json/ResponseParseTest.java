/*
 * Parses sample server responses with each ResponseJson parser and checks the beans they carry:
 * manager, owner and visitor grants with nested door entries, and pending visitor requests. The
 * samples use unquoted keys and single-quoted strings, which org.json's JSONObject accepts.
 */
package com.lansato.bledoor.json;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResponseParseTest {
    /**
     * One door entry is reused in the manager and visitor samples; the asserts read doorId,
     * authMsg, openNumber, usedOpenNumber, gs_mac, sn, qrcode_able and endTime from it.
     */
    private static final String DOOR = "{name:'Gate',doorId:'D1',authMsg:'k',openNumber:5,usedOpenNumber:2,gs_mac:'g',sn:'S',"
            + "effective:1,remote_able:1,qrcode_able:0,pwd_able:1,faceauth_able:0,bt_able:1,startTime:10,endTime:20}";

    @Test
    public void responsesCarryTheirBeans() throws Exception {
        ManagerAuthResponseJson managers = ManagerAuthResponseJson.parse(new JSONObject("{status:1,data:[{serialNumber:'M1',"
                + "effective:3,authName:'a',managerUsername:'m',managername:'n',addrType:2,addr:'x',time:'t',startTime:1,"
                + "endTime:2,authMsgBeans:[" + DOOR + "]}]}"));
        assertEquals(1, managers.getStatus());
        ManagerAuthBean manager = managers.getManagerAuthBeans().get(0);
        // Fields are joined with spaces so one assert shows every mismatch at once; for example
        // addrType 2 and startTime 1 land in places 5 and 8.
        assertEquals("M1 3 m n 2 x t 1 2", manager.getSerialNumber() + " " + manager.getEffective() + " "
                + manager.getManagerUsername() + " " + manager.getManagername() + " " + manager.getAddrType() + " "
                + manager.getAddr() + " " + manager.getTime() + " " + manager.getStartTime() + " " + manager.getEndTime());
        AuthMsgBean door = manager.getAuthMsgBeans().get(0);
        assertEquals("D1 k 5 2 g S 0 20", door.getDoorId() + " " + door.getAuthMsg() + " " + door.getOpenNumber() + " "
                + door.getUsedOpenNumber() + " " + door.getGs_mac() + " " + door.getSn() + " " + door.getQrcode_able() + " "
                + door.getEndTime());

        OwnerAuthBean owner = OwnerAuthResponseJson.parse(new JSONObject("{status:1,data:[{serialNumber:'O1',effective:0,"
                + "ownerUsername:'o',ownerName:'N',addrType:1,addr:'a'}]}")).getOwnerAuthBeans().get(0);
        assertEquals("O1 0 o N", owner.getSerialNumber() + " " + owner.getEffective() + " " + owner.getOwnerUsername() + " " + owner.getOwnerName());
        // A grant without authMsgBeans yields an empty list, not null.
        assertTrue(owner.getAuthMsgBeans().isEmpty());

        AuthVisitorBean visitor = AuthVisitorResponseJson.parse(new JSONObject("{status:1,data:[{serialNumber:'O2',status:3,"
                + "serialNumAdamin:'M1',authMsgBeans:[" + DOOR + "]}]}")).getAuthVisitorBeen().get(0);
        // serialNumAdamin is used as the key is spelled in the response; the trailing 1 counts the
        // single nested door.
        assertEquals("O2 3 M1 1", visitor.getSerialNumber() + " " + visitor.getStatus() + " " + visitor.getSerialNumAdamin()
                + " " + visitor.getAuthMsgBeans().size());

        Wait2ApplyBean wait = Wait2ApplyResponseJson.parse(new JSONObject("{status:1,data:[{visitorUsername:'v',startTime:3,"
                + "endTime:4,numberOfPeople:2,remark:'r'}]}")).getWait2ApplyBeen().get(0);
        assertEquals("v 3 4 2 r", wait.getVisitorUsername() + " " + wait.getStartTime() + " " + wait.getEndTime() + " "
                + wait.getNumberOfPeople() + " " + wait.getRemark());

        // Status 2 with no data key still parses, giving an empty list.
        Wait2ApplyResponseJson refused = Wait2ApplyResponseJson.parse(new JSONObject("{status:2}"));
        assertEquals(2, refused.getStatus());
        assertTrue(refused.getWait2ApplyBeen().isEmpty());
    }
}
