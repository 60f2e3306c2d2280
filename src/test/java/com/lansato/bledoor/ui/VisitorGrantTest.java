/*
 * Robolectric tests of ActiveApplyActivity, where the owner grants a visitor access to one of the
 * owner's addresses. Every test signs in the owner, stores admin grants and registers FakeContacts
 * as the contacts provider. The form is filled either from a pending request passed as Bundle
 * extras or by hand. The tests then press addButton and check the toast, the local pending-request
 * table and the "ownerAuths" array in cloud.state(). Start and end times are set by a click on
 * their layout followed by a ChooseTime.ACTION_SETTING_TIME broadcast that carries "set_time" in
 * milliseconds.
 */
package com.lansato.bledoor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansato.bledoor.AppTest;
import com.lansato.bledoor.FakeContacts;
import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.sql.AuthMsgHelper;
import com.lansato.bledoor.sql.TitleHelperAdmin;
import com.lansato.bledoor.sql.WaitToApplyHelper;
import com.lansato.bledoor.sql.map.AuthMsgMap;
import com.lansato.bledoor.sql.map.TitleMapAdmin;
import com.lansato.bledoor.sql.map.WaitToApplyMap;
import com.lansato.bledoor.util.DateUtil;
import com.lansato.bledoor.view.ChooseTime;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisitorGrantTest extends AppTest {
    /**
     * One hour in milliseconds. The time windows are built as now plus or minus multiples of it,
     * e.g. now + 5 * HOUR.
     */
    private static final long HOUR = 3600_000L;
    private static final String OWNER = "13800000001";

    @Before
    public void account() throws Exception {
        signIn(OWNER, "123456");
        storeAdminGrants(OWNER);
        // The contact picker in grantWithoutExtras lists rows from FakeContacts under the contacts
        // authority.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Builds and sets up the activity with the given intent. The intent's extras decide which
     * fields come prefilled.
     */
    private ActiveApplyActivity start(Intent intent) {
        ActiveApplyActivity activity = Robolectric.buildActivity(ActiveApplyActivity.class, intent).setup().get();
        return activity;
    }

    /**
     * The layout click must come first, because it decides whether the following broadcast sets
     * the start or the end time. Toasts for rejected times are read by the caller right after this
     * returns.
     */
    private void setTime(ActiveApplyActivity activity, boolean start, long millis) {
        activity.findViewById(start ? R.id.startTimeLayout : R.id.endTimeLayout).performClick();
        activity.sendBroadcast(new Intent(ChooseTime.ACTION_SETTING_TIME).putExtra("set_time", millis));
        waitFor(() -> true);
    }

    private String text(ActiveApplyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pendingRequestIsGranted() throws Exception {
        // Stores a pending request for visitor 13800000002 and reads back its generated id. That
        // id is passed as "serial_num" so a successful grant can remove this request.
        WaitToApplyMap wait = new WaitToApplyMap();
        wait.setVisitorUsername("13800000002");
        WaitToApplyHelper.insert(context(), OWNER, wait);
        String id = String.valueOf(WaitToApplyHelper.queryWaitMaps(context(), OWNER).get(0).getId());
        long now = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putString("name", "13800000002");
        bundle.putLong("start_time", now);
        bundle.putLong("end_time", now + 5 * HOUR);
        // addr_type 1 picks home addresses, which is why the spinner waits for the home entry.
        bundle.putInt("addr_type", 1);
        bundle.putInt("people", 2);
        bundle.putString("remark", "来访");
        bundle.putString("serial_num", id);
        ActiveApplyActivity activity = start(new Intent(context(), ActiveApplyActivity.class).putExtras(bundle));
        waitFor(() -> text(activity, R.id.spinnerAddr).equals("[家庭] 阳光花园1栋1单元"));
        // The visitor field shows a contact name placed in front of the number, not the bare
        // number.
        assertEquals("Li Si13800000002", text(activity, R.id.visitor_num));
        assertEquals("2", text(activity, R.id.people));
        assertEquals("来访", text(activity, R.id.visitor_remark));

        activity.findViewById(R.id.addButton).performClick();
        waitForToast("授权成功");
        assertTrue(activity.isFinishing());
        // A success finishes the screen and leaves no pending requests for the owner.
        assertTrue(WaitToApplyHelper.queryWaitMaps(context(), OWNER).isEmpty());
        // The grant recorded by the cloud points at admin grant M1001 and keeps the bundle's end
        // time to the millisecond. Its open count is 9, although the bundle carried no count.
        JSONObject grant = cloud.state().getJSONArray("ownerAuths").getJSONObject(0);
        assertEquals("13800000002", grant.getString("visitor"));
        assertEquals("M1001", grant.getString("serialNumAdamin"));
        assertEquals(9, grant.getInt("openNumber"));
        assertEquals(now + 5 * HOUR, grant.getLong("endTime"));
    }

    @Test
    public void grantWithoutExtras() throws Exception {
        // Without extras, the address type shown first has no valid address. Switching to rb2
        // lists the company address.
        ActiveApplyActivity activity = start(new Intent(context(), ActiveApplyActivity.class));
        waitFor(() -> text(activity, R.id.spinnerAddr).equals("无该类型有效地址"));
        ((RadioButton) activity.findViewById(R.id.rb2)).setChecked(true);
        waitFor(() -> text(activity, R.id.spinnerAddr).equals("[公司] 科技园A座"));

        // In the contact dialog, entry 1 is rejected with a bad-account toast. Entry 0 fills in
        // 13800000002.
        activity.findViewById(R.id.image_contact).performClick();
        ListView contacts = find(dialogView(), ListView.class);
        shadowOf(contacts).performItemClick(1);
        assertEquals("访客账号不符合", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.image_contact).performClick();
        shadowOf(find(dialogView(), ListView.class)).performItemClick(0);
        assertEquals("13800000002", text(activity, R.id.visitor_num));

        EditText people = activity.findViewById(R.id.people);
        EditText count = activity.findViewById(R.id.count);
        CheckBox limit = activity.findViewById(R.id.checkOpenNum);
        // The checks run in this order: blank count, count over 999, missing visitor count, then
        // granting to oneself. Each fix lets the next click reach the next check.
        limit.setChecked(true);
        count.setText(" ");
        activity.findViewById(R.id.addButton).performClick();
        assertEquals("请填写开门次数", ShadowToast.getTextOfLatestToast());
        count.setText("12345678901");
        activity.findViewById(R.id.addButton).performClick();
        assertEquals("开门次数不能超过999次", ShadowToast.getTextOfLatestToast());
        count.setText("5");
        activity.findViewById(R.id.addButton).performClick();
        assertEquals("请填写来访人数", ShadowToast.getTextOfLatestToast());
        people.setText("1");
        ((EditText) activity.findViewById(R.id.visitor_num)).setText(OWNER);
        activity.findViewById(R.id.addButton).performClick();
        assertEquals("无法给自己授权", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.visitor_num)).setText("13800000002");
        activity.findViewById(R.id.addButton).performClick();
        waitForToast("授权成功");
        JSONObject grant = cloud.state().getJSONArray("ownerAuths").getJSONObject(0);
        // The company address maps to admin grant M1002, and the open count 5 comes from the count
        // field.
        assertEquals("M1002", grant.getString("serialNumAdamin"));
        assertEquals(5, grant.getInt("openNumber"));
    }

    @Test
    public void serverRefusalsShowTheirToasts() throws Exception {
        // Adds a third admin grant, M1003 of type 3, listed as "[其他]". It has one effective door
        // that ends at Long.MAX_VALUE, so it stays in force and is picked first on a fresh screen.
        TitleMapAdmin other = new TitleMapAdmin();
        other.setSerialNumber("M1003");
        other.setAddrType(3);
        other.setAddr("阳光花园2栋");
        TitleHelperAdmin.insert(context(), OWNER, other);
        AuthMsgMap door = new AuthMsgMap();
        door.setSerialNumber("M1003");
        door.setDoor_id("D004");
        door.setEffective(1);
        door.setEndTime(Long.MAX_VALUE);
        AuthMsgHelper.insert(context(), OWNER, door);

        // Two visitors refused by the cloud on M1003: a known visitor gives the no-permission
        // toast, and an unknown number gives visitor-not-found.
        String[][] cases = {{"13800000002", "授权失败，没有权限"}, {"13900001111", "授权失败，该访客不存在"}};
        for (String[] c : cases) {
            ActiveApplyActivity activity = start(new Intent(context(), ActiveApplyActivity.class));
            waitFor(() -> text(activity, R.id.spinnerAddr).equals("[其他] 阳光花园2栋"));
            ((EditText) activity.findViewById(R.id.visitor_num)).setText(c[0]);
            ((EditText) activity.findViewById(R.id.people)).setText("1");
            activity.findViewById(R.id.addButton).performClick();
            waitForToast(c[1]);
        }

        // A window that ended an hour ago passes the picker checks, since start is before end and
        // the span is 2 hours, but the cloud refuses it as a wrong time.
        ActiveApplyActivity activity = start(new Intent(context(), ActiveApplyActivity.class));
        ((RadioButton) activity.findViewById(R.id.rb1)).setChecked(true);
        waitFor(() -> text(activity, R.id.spinnerAddr).startsWith("[家庭]"));
        ((EditText) activity.findViewById(R.id.visitor_num)).setText("13800000002");
        ((EditText) activity.findViewById(R.id.people)).setText("1");
        long now = System.currentTimeMillis();
        setTime(activity, true, now - 3 * HOUR);
        setTime(activity, false, now - HOUR);
        activity.findViewById(R.id.addButton).performClick();
        waitForToast("授权失败，时间有误");

        // Once the cloud's first manager grant is marked not effective, the same click gives the
        // plain failure toast. A wrong stored password then gives the toast asking to log out, and
        // no grant is recorded.
        cloud.state().getJSONArray("managerAuths").getJSONObject(0).put("effective", 0);
        activity.findViewById(R.id.addButton).performClick();
        waitForToast("授权失败");
        CloudConfig.getCloudConfig().putString(context(), "key_password", "wrong");
        activity.findViewById(R.id.addButton).performClick();
        waitForToast("授权失败，请退出登录重试");
        assertEquals(0, cloud.state().getJSONArray("ownerAuths").length());

        // A server answering "<html>" makes the click fail with the plain toast, and the latest
        // dialog must not stay open. The server is stopped at the end of the test.
        HttpServer portal = answering("<html>");
        activity.findViewById(R.id.addButton).performClick();
        waitForToast("授权失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        portal.stop(0);
    }

    @Test
    public void grantForOneAddressGoesOnlyThere() throws Exception {
        // The "serialNumber" extra limits the lists to M1001. The company type therefore shows no
        // address, and add asks for an address instead of sending anything.
        ActiveApplyActivity activity = start(new Intent(context(), ActiveApplyActivity.class).putExtra("serialNumber", "M1001"));
        ((EditText) activity.findViewById(R.id.visitor_num)).setText("13800000002");
        ((EditText) activity.findViewById(R.id.people)).setText("1");
        ((RadioButton) activity.findViewById(R.id.rb1)).setChecked(true);
        waitFor(() -> text(activity, R.id.spinnerAddr).equals("[家庭] 阳光花园1栋1单元"));
        ((RadioButton) activity.findViewById(R.id.rb2)).setChecked(true);
        waitFor(() -> text(activity, R.id.spinnerAddr).equals("无该类型有效地址"));
        activity.findViewById(R.id.addButton).performClick();
        assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());

        ((RadioButton) activity.findViewById(R.id.rb1)).setChecked(true);
        waitFor(() -> text(activity, R.id.spinnerAddr).equals("[家庭] 阳光花园1栋1单元"));
        activity.findViewById(R.id.addButton).performClick();
        waitForToast("授权成功");
        assertEquals("M1001", cloud.state().getJSONArray("ownerAuths").getJSONObject(0).getString("serialNumAdamin"));
    }

    @Test
    public void timeWindowRules() {
        // The initial end text is kept so the test can show that a rejected end time leaves it
        // unchanged. Confirming the picker with its last child sets a start that ends in ":00".
        ActiveApplyActivity activity = start(new Intent(context(), ActiveApplyActivity.class));
        long now = System.currentTimeMillis();
        String end = text(activity, R.id.timeEnd);
        activity.findViewById(R.id.startTimeLayout).performClick();
        ViewGroup picker = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Button confirm = (Button) picker.getChildAt(picker.getChildCount() - 1);
        confirm.performClick();
        waitFor(() -> text(activity, R.id.timeStart).endsWith(":00"));
        // A start after the end, a start 31 days back and an end before the start are each
        // rejected with their own toast.
        setTime(activity, true, now + 3 * HOUR);
        assertEquals("开始时间不能晚于结束时间", ShadowToast.getTextOfLatestToast());
        setTime(activity, true, now - 31 * 24 * HOUR);
        assertEquals("授权间隔时间不能超过一个月", ShadowToast.getTextOfLatestToast());
        setTime(activity, false, now - HOUR);
        assertEquals("结束时间不能早于开始时间", ShadowToast.getTextOfLatestToast());
        assertEquals(end, text(activity, R.id.timeEnd));

        setTime(activity, true, now - HOUR);
        // An end 40 days after a start at now - 1h is not rejected outright. It is cut to start +
        // 30 days, and the field shows that date in "yyyy-MM-dd HH:mm:ss" form.
        setTime(activity, false, now + 40 * 24 * HOUR);
        assertEquals("授权间隔时间不能超过一个月", ShadowToast.getTextOfLatestToast());
        assertEquals(DateUtil.convert(new Date(now - HOUR + 30 * 24 * HOUR), "yyyy-MM-dd HH:mm:ss"),
                text(activity, R.id.timeEnd));

    }

    @Test
    public void addressListHoldsOnlyGrantsWithDoorsInForce() throws Exception {
        // With M1002 set to status 0, the company list is empty. Restoring it while "key_username"
        // names another account empties the home list too, so the lists follow the stored
        // username. Restoring the owner brings the company address back.
        AuthMsgHelper.updateStatus(context(), OWNER, "M1002", 0);
        ActiveApplyActivity activity = start(new Intent(context(), ActiveApplyActivity.class));
        ((RadioButton) activity.findViewById(R.id.rb2)).setChecked(true);
        waitFor(() -> text(activity, R.id.spinnerAddr).equals("无该类型有效地址"));
        AuthMsgHelper.updateStatus(context(), OWNER, "M1002", 1);
        CloudConfig.getCloudConfig().putString(context(), "key_username", "13800000003");
        ((RadioButton) activity.findViewById(R.id.rb1)).setChecked(true);
        waitFor(() -> text(activity, R.id.spinnerAddr).equals("无该类型有效地址"));
        CloudConfig.getCloudConfig().putString(context(), "key_username", OWNER);
        ((RadioButton) activity.findViewById(R.id.rb2)).setChecked(true);
        waitFor(() -> text(activity, R.id.spinnerAddr).equals("[公司] 科技园A座"));

        // Back does not leave at once; it opens a confirm dialog, and only its ok button finishes
        // the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        dialogView().findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
