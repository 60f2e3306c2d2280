/*
 * Exercises DoorListActivity, which lists a manager's authorised doors from the "authDoorItems"
 * extra. Depending on the "flag" extra, it either opens a tapped door or lets the user check doors
 * for a QR code. Each test starts signed in with admin grants stored and a simulated door D001
 * installed on the Bluetooth adapter, so a tap can try the cloud unlock and the Bluetooth open
 * together. The tests count toasts: both paths succeeding still show one toast, and the failure
 * toast appears when neither path opened the door.
 */
package com.lansato.bledoor.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansato.bledoor.AppTest;
import com.lansato.bledoor.R;
import com.lansato.bledoor.services.BluetoothLeService;
import com.lansato.bledoor.services.ScanInfoMain;
import com.lansato.bledoor.sql.DatabaseHelper;
import com.lansato.bledoor.sql.OpenSuccessHelper;
import com.lansato.bledoor.stub.DoorDevice;
import com.lansato.bledoor.ui.adapter.item.AuthDoorItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoorListTest extends AppTest {
    /**
     * The signed-in account; its grants, its open records and its per-user database are all keyed
     * by this number.
     */
    private static final String OWNER = "13800000001";
    /**
     * Simulated door for cloud door id D001, created again before every test.
     */
    private DoorDevice gate;

    @Before
    public void account() throws Exception {
        signIn(OWNER, "123456");
        storeAdminGrants(OWNER);
        // The door is installed on the adapter before any screen starts, so a Bluetooth open from
        // the list can reach it.
        gate = new DoorDevice(cloud, "D001");
        gate.install(bluetooth());
        bindableService();
    }

    /**
     * Two door rows. The first (SN0001) has an open count of -1, which the list shows as its
     * unlimited label; the second has 3 opens left. Both are marked effective.
     */
    private ArrayList<AuthDoorItem> items() {
        ArrayList<AuthDoorItem> items = new ArrayList<AuthDoorItem>();
        String[][] doors = {{"1栋大门", "SN0001", "0001046d8391"}, {"1栋车库", "SN0002", "0001068583d1"}};
        for (String[] door : doors) {
            AuthDoorItem item = new AuthDoorItem();
            item.setName(door[0]);
            item.setSn(door[1]);
            item.setGsMac(door[2]);
            item.setOpenNum(door[1].equals("SN0001") ? -1 : 3);
            item.setBooEffective(true);
            items.add(item);
        }
        return items;
    }

    /**
     * "flag" picks the mode: 0 opens the tapped door, 1 is the QR selection mode.
     * "managerUsername" is the manager the cloud unlock is made for, and "serialNumber" is handed
     * on to the visitor QR flow.
     */
    private Intent intent(int flag, String manager) {
        return new Intent(context(), DoorListActivity.class).putParcelableArrayListExtra("authDoorItems", items())
                .putExtra("flag", flag).putExtra("managerUsername", manager).putExtra("serialNumber", "M1001");
    }

    private DoorListActivity open(int flag, String manager) {
        return Robolectric.buildActivity(DoorListActivity.class, intent(flag, manager)).setup().get();
    }

    /**
     * Robolectric does no layout pass by itself, so the list is measured and laid out into a
     * 1000x1000 box before a row is asked for; without this, getChildAt returns null. The index is
     * a child index, so it matches the item position only while the list is unscrolled.
     */
    private View row(DoorListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_doorInfoList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(position);
    }

    @Test
    public void tapOpensRemotelyAndOverBluetoothWithOneToast() {
        // A recorded past open of the gate under OWNER gives the Bluetooth side a door to match;
        // the main screen check at the end lists this record.
        OpenSuccessHelper.recordOpen(context(), OWNER, gate.name, gate.mac, "D001");
        DoorListActivity activity = open(0, "13900000000");
        assertEquals("不限次数", ((TextView) row(activity, 0).findViewById(R.id.openNum)).getText().toString());
        assertEquals("剩余3次", ((TextView) row(activity, 1).findViewById(R.id.openNum)).getText().toString());
        assertEquals("生效", ((TextView) row(activity, 0).findViewById(R.id.effective)).getText().toString());

        ListView list = activity.findViewById(R.id.lv_doorInfoList);
        // Waiting on a condition that already holds is used to give the screen's startup work a
        // turn before the tap.
        waitFor(() -> true);
        shadowOf(list).performItemClick(0);
        // With manager 13900000000 the cloud unlock succeeds. The Bluetooth path opens the gate
        // once and sends ACTION_DOORS_OPEN once, and both are awaited before the toasts are
        // counted.
        waitFor(() -> gate.opened == 1 && broadcasts(BluetoothLeService.ACTION_DOORS_OPEN) == 1);
        waitFor(() -> ShadowToast.shownToastCount() >= 1);
        // Two successful paths still produce exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("开锁成功", ShadowToast.getTextOfLatestToast());

        phone();
        // The main screen is opened afterwards to check that the door record still carries the
        // gate's name after the open.
        ActivityController<MainFragmentTabs> main = Robolectric.buildActivity(MainFragmentTabs.class).setup();
        ListView doors = main.get().findViewById(R.id.listView);
        waitFor(() -> doors.getAdapter() != null && doors.getAdapter().getCount() == 1);
        assertEquals("the door tab keeps its name", gate.name, ((ScanInfoMain) doors.getAdapter().getItem(0)).getName());
        main.pause().stop().destroy();
    }

    @Test
    public void oneFailureIsSilentTwoShowTheToast() {
        // A manager number the cloud refuses, so only the Bluetooth path can open the door.
        DoorListActivity activity = open(0, "13999999999");
        ListView list = activity.findViewById(R.id.lv_doorInfoList);
        OpenSuccessHelper.recordOpen(context(), OWNER, gate.name, gate.mac, "D001");
        waitFor(() -> true);
        shadowOf(list).performItemClick(0);
        waitFor(() -> gate.opened == 1);
        waitFor(() -> "开锁成功".equals(ShadowToast.getTextOfLatestToast()));
        // The refused cloud unlock adds no toast of its own; the single toast is the Bluetooth
        // success.
        assertEquals("the refused remote unlock stays silent", 1, ShadowToast.shownToastCount());

        // Overwriting D001's stored authMsg makes the Bluetooth open fail as well, so the next tap
        // has both paths failing and must show the failure toast.
        DatabaseHelper.getInstance(context(), OWNER).getWritableDatabase()
                .execSQL("UPDATE door SET authMsg = ? WHERE door_id = ?", new Object[]{"stale", "D001"});
        shadowOf(list).performItemClick(0);
        waitFor(() -> "开锁失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutBluetoothTheRemoteFailureIsShown() {
        OpenSuccessHelper.recordOpen(context(), OWNER, gate.name, gate.mac, "D001");
        // Only create() runs, so the screen never gets to binding the service. The tap has only
        // the refused cloud path, and the gate stays unopened.
        DoorListActivity activity = Robolectric.buildActivity(DoorListActivity.class, intent(0, "13999999999")).create().get();
        ListView list = activity.findViewById(R.id.lv_doorInfoList);
        shadowOf(list).performItemClick(0);
        waitForToast("开锁失败");
        assertEquals("the service was not bound yet", 0, gate.opened);

        // The second door has no recorded open at all and still adds exactly one more failure
        // toast.
        shadowOf(list).performItemClick(1);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("开锁失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrModeChecksDoorsAndGetsTheOwnerCode() throws Exception {
        DoorListActivity activity = open(1, null);
        ListView list = activity.findViewById(R.id.lv_doorInfoList);
        // Menu item 1, the QR action, stays disabled until at least one door is checked.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(1).isEnabled());
        // The row view is taken before the tap and inspected after it, which shows the checkbox is
        // updated in the same row view.
        View first = row(activity, 0);
        shadowOf(list).performItemClick(0);
        assertTrue(((CheckBox) first.findViewById(R.id.checkBox)).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(1).isEnabled());
        // Two taps on the second door check it and uncheck it again, and they leave the first
        // door's state alone.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(1);
        assertFalse(((CheckBox) row(activity, 1).findViewById(R.id.checkBox)).isChecked());
        assertTrue("only the tapped door is unchecked", ((CheckBox) row(activity, 0).findViewById(R.id.checkBox)).isChecked());

        shadowOf(activity).clickMenuItem(1);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The owner button asks the cloud for a code and shows it as an image in a dialog; the
        // wait covers the cloud reply.
        pop.findViewById(R.id.btn_qrcode_owner).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && dialogView().findViewById(R.id.iv_code) != null);
        assertNotNull(((ImageView) dialogView().findViewById(R.id.iv_code)).getDrawable());
        ((Button) dialogView().findViewById(R.id.btn_share_qrcode)).performClick();
        // The share attempt is seen only through entries under the "WXAPI" log tag.
        assertTrue(ShadowLog.getLogsForTag("WXAPI").size() > 0);
        // Setting the qrcode field of both doors to 0 in the fake cloud state makes the next
        // owner-code request fail with the failure toast.
        cloud.state().getJSONObject("doors").getJSONObject("D001").put("qrcode", 0);
        cloud.state().getJSONObject("doors").getJSONObject("D002").put("qrcode", 0);
        shadowOf(activity).clickMenuItem(1);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_qrcode_owner).performClick();
        waitForToast("获取二维码失败");

        shadowOf(activity).clickMenuItem(1);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_qrcode_visitor).performClick();
        // The visitor button starts QRcodeApplyActivity1 with the serial number and one mac per
        // checked door; only the first door is still checked, so the list holds a single mac.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRcodeApplyActivity1.class.getName(), next.getComponent().getClassName());
        assertEquals("M1001", next.getStringExtra("serialNumber"));
        assertEquals("[0001046d8391]", next.getStringArrayListExtra("macList").toString());
    }
}
