/*
 * Robolectric tests of the authorizations tab in MainFragmentTabs. The tests pull to refresh,
 * watch the cloud calls made in a fixed order, and check the rows in the six segments rb1 to rb6.
 * Before each test the cloud state gets two owner grants and one application, and then the owner
 * signs in. Helpers reach the AuthAdapter through its wrapper adapters and turn each row into
 * "serial:effective" so whole lists compare at once. Rows are opened by fake touch swipes, and
 * cancel or delete needs the password dialog first. After each test the host activity is run down.
 */
package com.lansato.bledoor.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.WrapperListAdapter;

import com.lansato.bledoor.AppTest;
import com.lansato.bledoor.R;
import com.lansato.bledoor.sql.AuthMsgHelper;
import com.lansato.bledoor.sql.TitleHelperAdmin;
import com.lansato.bledoor.sql.TitleHelperGuest;
import com.lansato.bledoor.sql.TitleHelperHost;
import com.lansato.bledoor.sql.map.AuthMsgMap;
import com.lansato.bledoor.sql.map.TitleMapAdmin;
import com.lansato.bledoor.sql.map.TitleMapGuest;
import com.lansato.bledoor.sql.map.TitleMapHost;
import com.lansato.bledoor.sql.WaitToApplyHelper;
import com.lansato.bledoor.sql.map.WaitToApplyMap;
import com.lansato.bledoor.ui.ActiveApplyActivity;
import com.lansato.bledoor.ui.ApplyActivity;
import com.lansato.bledoor.ui.DoorListActivity;
import com.lansato.bledoor.ui.MainFragmentTabs;
import com.lansato.bledoor.ui.fragment.adapter.AuthAdapter;
import com.lansato.bledoor.ui.fragment.adapter.item.AuthAdapterItem;
import com.lansato.bledoor.view.PullToRefreshSwipeMenuListView;
import com.lansato.bledoor.view.pulltorefresh.RefreshTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthFragmentTest extends AppTest {
    private static final String OWNER = "13800000001";
    private static final long HOUR = 3600_000L;
    /**
     * The controller is kept so leave() and tapsOpenTheRightScreen can run the activity's
     * lifecycle down.
     */
    private ActivityController<MainFragmentTabs> host;
    private MainFragmentTabs activity;
    private PullToRefreshSwipeMenuListView list;

    @Before
    public void grants() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray grants = cloud.state().getJSONArray("ownerAuths");
        // O9001 names the owner as visitor under M1003; O9002 is given by the owner to 13800000002
        // under M1001. Both run from an hour ago to a day ahead.
        grants.put(new JSONObject("{serialNumber:O9001,owner:'13800000003',visitor:'13800000001',addrType:1,"
                + "addr:'阳光花园2栋',openNumber:5,numberOfPeople:1,status:1,doors:[D004],serialNumAdamin:M1003}")
                .put("startTime", now - HOUR).put("endTime", now + 24 * HOUR));
        grants.put(new JSONObject("{serialNumber:O9002,owner:'13800000001',visitor:'13800000002',addrType:1,"
                + "addr:'阳光花园1栋1单元',openNumber:9,numberOfPeople:2,status:1,doors:[D001],serialNumAdamin:M1001}")
                .put("startTime", now - HOUR).put("endTime", now + 24 * HOUR).put("time", "2026-12-01 10:00:00"));
        // One application to the owner for 3 people. After a refresh it is listed as pending row
        // "1:2", and its people count travels in the apply intent.
        cloud.state().getJSONArray("applications").put(new JSONObject("{owner:'13800000001',visitorUsername:'13800000002',"
                + "numberOfPeople:3,addrType:1,addr:'阳光花园1栋1单元',remark:'来访'}")
                .put("startTime", now).put("endTime", now + 2 * HOUR));
        // Sign-in happens after the cloud state is seeded.
        signIn(OWNER, "123456");
    }

    @After
    public void leave() {
        // Tests that never call open() leave host null, so nothing is torn down for them.
        if (host != null) {
            host.pause().stop().destroy();
        }
    }

    /** The app as it starts, on its authorizations tab. */
    private void open() {
        // phone() is called before the activity is built. Tab 2 holds the list, which exists only
        // after the tab is shown.
        phone();
        host = Robolectric.buildActivity(MainFragmentTabs.class);
        activity = host.setup().get();
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        waitFor(() -> activity.findViewById(R.id.PullToRefreshSwipeMenuListView) != null);
        list = activity.findViewById(R.id.PullToRefreshSwipeMenuListView);
        // Start-up calls are awaited and then cleared, so later checks on cloud.calls see only
        // calls that the test itself caused.
        waitFor(() -> cloud.calls.contains("door/verifyDeviceID") && cloud.calls.contains("app/version"));
        cloud.calls.clear();
    }

    private AuthAdapter adapter() {
        // The list's adapter is a HeaderViewListAdapter wrapping a WrapperListAdapter that wraps
        // the AuthAdapter. Two layers are peeled off.
        return (AuthAdapter) ((WrapperListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getWrappedAdapter();
    }

    /**
     * Each row is written as serial number, colon and effective value. For example, pending
     * request id 1 with effective 2 reads "1:2".
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter().getCount(); i++) {
            AuthAdapterItem item = adapter().getItem(i);
            rows.add(item.getSerialNumber() + ":" + item.getEffective());
        }
        return rows;
    }

    /** Taps a segment (or reloads the one shown, which a tap leaves as it is) and waits for its rows. */
    private void segment(int id, String... expected) {
        // Clicking an already checked button changes nothing, so the shown segment is reloaded
        // with the ACTION_REFRESH_UI broadcast. Passing no expected rows waits for an empty list.
        RadioButton button = activity.findViewById(id);
        if (button.isChecked()) {
            activity.sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_REFRESH_UI"));
        } else {
            button.performClick();
        }
        waitFor(() -> rows().equals(Arrays.asList(expected)));
    }

    /**
     * One MotionEvent with equal down and event times, passed straight to the list's onTouchEvent.
     */
    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * A drag from y 5 down to y 600 in steps of 50, long enough for the list to start a refresh.
     */
    private void pull() {
        touch(MotionEvent.ACTION_DOWN, 100, 5);
        for (int y = 50; y <= 600; y += 50) {
            touch(MotionEvent.ACTION_MOVE, 100, y);
        }
        touch(MotionEvent.ACTION_UP, 100, 600);
    }

    /** Swipes the row of a data index left and presses one of its buttons. */
    private void layoutList() {
        // An exact 480 by 800 measure and layout give the rows real bounds, which swipe() needs to
        // place its touches.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private void swipe(int index, int button) {
        layoutList();
        // Adding 1 skips the header at position 0, and subtracting the first visible position
        // turns a list position into a child index. For example, data index 3 with nothing
        // scrolled is child 4.
        View row = list.getChildAt(index + 1 - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        // A leftward drag from x 400 to x 100 across the middle of the row opens its menu. The
        // list is laid out again so the opened row's children are in place.
        touch(MotionEvent.ACTION_DOWN, 400, y);
        touch(MotionEvent.ACTION_MOVE, 250, y);
        touch(MotionEvent.ACTION_UP, 100, y);
        layoutList();
        ViewGroup opened = (ViewGroup) list.getChildAt(index + 1 - list.getFirstVisiblePosition());
        // The opened row's menu buttons start at child 1, so button 0 is child 1 and button 1 is
        // child 2.
        opened.getChildAt(1 + button).performClick();
    }

    /**
     * Types into the password dialog and confirms. A correct password opens a second dialog whose
     * ok must also be clicked.
     */
    private void password(String password) {
        ((EditText) dialogView().findViewById(R.id.et_password)).setText(password);
        dialogView().findViewById(R.id.ok).performClick();
    }

    /**
     * Opens the tab and pulls. Refreshing must be on straight after the pull and end later, and
     * then rb1 lists all five rows.
     */
    private void synced() {
        open();
        pull();
        assertTrue(list.isRefresh());
        waitFor(() -> !list.isRefresh());
        segment(R.id.rb1, "1:2", "M1001:1", "M1002:1", "O9001:1", "O9002:1");
    }

    @Test
    public void pullToRefreshStoresEveryKindAndListsThemByCategory() {
        synced();
        // One pull makes exactly these cloud calls in this order.
        assertEquals(Arrays.asList("manager_auth/list_for_owner", "manager_auth/readed", "owner_auth/list_for_visitor",
                "owner_auth/readed", "owner_auth_apply/list_for_owner", "owner_auth/list_by_owner"), cloud.calls);
        // A refresh records a time under "auth".
        assertFalse(RefreshTime.getRefreshTime(context(), "auth").isEmpty());
        // The other segments: rb2 holds the four grants in force, rb3 none, rb4 the pending
        // request, rb5 the grant the owner gave and rb6 the one received.
        segment(R.id.rb2, "M1001:1", "M1002:1", "O9001:1", "O9002:1");
        segment(R.id.rb3);
        segment(R.id.rb4, "1:2");
        segment(R.id.rb5, "O9002:1");
        segment(R.id.rb6, "O9001:1");

        cloud.calls.clear();
        // The second pull must not mark grants as read again, since the first pull already did.
        pull();
        waitFor(() -> !list.isRefresh());
        segment(R.id.rb1, "1:2", "M1001:1", "M1002:1", "O9001:1", "O9002:1");
        assertFalse("read grants are not listed again", cloud.calls.contains("owner_auth/readed"));
    }

    @Test
    public void refreshFailures() throws Exception {
        open();
        // With no active network, a pull shows the check-net toast and never starts refreshing.
        // The network is then put back.
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        pull();
        assertEquals(context().getString(R.string.check_net), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isRefresh());
        shadowOf(manager).setActiveNetworkInfo(network);

        // With a wrong password, only the first call is made. Refreshing is still on after 10
        // seconds and off within 6 more, with the no-response toast.
        signIn(OWNER, "wrong");
        pull();
        waitFor(() -> cloud.calls.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue("the chain stops at a refusal", list.isRefresh());
        assertEquals(1, cloud.calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(list.isRefresh());
        assertEquals(context().getString(R.string.refresh_fail_noresponse), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With the server stopped, the pull also ends with the no-response toast. The server is
        // started again on port 0 afterwards.
        cloud.stop();
        pull();
        waitFor(() -> context().getString(R.string.refresh_fail_noresponse).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(list.isRefresh());
        cloud.start(0);
    }

    @Test
    public void tapsOpenTheRightScreen() {
        synced();
        // List position 1, right after the header, is the pending request. Tapping it opens the
        // grant screen with 3 people and serial_num "1".
        shadowOf(list).performItemClick(1);
        Intent apply = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActiveApplyActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals(3, apply.getIntExtra("people", 0));
        assertEquals("1", apply.getStringExtra("serial_num"));

        // Position 2 is M1001. Tapping it opens the door list with flag 0, the manager's username
        // and two doors.
        shadowOf(list).performItemClick(2);
        Intent doors = shadowOf(activity).getNextStartedActivity();
        assertEquals(DoorListActivity.class.getName(), doors.getComponent().getClassName());
        assertEquals(0, doors.getIntExtra("flag", 3));
        assertEquals("13900000000", doors.getStringExtra("managerUsername"));
        assertEquals(2, doors.getParcelableArrayListExtra("authDoorItems").size());

        // Position 5, O9002, also opens the door list.
        shadowOf(list).performItemClick(5);
        assertEquals(DoorListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The other account gets its own pending request, and the activity is rebuilt so the tab
        // loads as that account. Tapping the request is refused with the not-owner toast.
        signIn("13800000002", "654321");
        WaitToApplyMap wait = new WaitToApplyMap();
        wait.setVisitorUsername(OWNER);
        WaitToApplyHelper.insert(context(), "13800000002", wait);
        host.pause().stop().destroy();
        open();
        segment(R.id.rb4, "1:2");
        shadowOf(list).performItemClick(1);
        assertEquals("您不是业主，无法给访客授权", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeCancelsAndDeletesAfterThePassword() throws Exception {
        synced();
        segment(R.id.rb5, "O9002:1");
        // In rb5, button 0 of the first row cancels the grant. A wrong password is rejected; the
        // right one plus ok cancels it, and the row and the cloud grant both go to 0.
        swipe(0, 0);
        password("bad");
        assertEquals("你输入的密码不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        swipe(0, 0);
        password("123456");
        dialogView().findViewById(R.id.ok).performClick();
        waitForToast("授权取消成功");
        waitFor(() -> rows().equals(Arrays.asList("O9002:0")));
        assertEquals(0, cloud.state().getJSONArray("ownerAuths").getJSONObject(1).getInt("status"));

        segment(R.id.rb1, "1:2", "M1001:1", "M1002:1", "O9001:1", "O9002:0");
        // In rb1, button 1 of row 3, O9001, deletes it. The row leaves the list, the cloud marks
        // it deleted for the visitor, and the local guest table no longer has it.
        swipe(3, 1);
        password("123456");
        dialogView().findViewById(R.id.ok).performClick();
        waitForToast("授权删除成功");
        assertEquals(Arrays.asList("1:2", "M1001:1", "M1002:1", "O9002:0"), rows());
        assertTrue(cloud.state().getJSONArray("ownerAuths").getJSONObject(0).getBoolean("visitorDeleted"));
        assertFalse(TitleHelperGuest.querySerialNumber(context(), OWNER, "O9001"));

        // With the cloud's manager grants emptied, deleting M1002 fails and its row stays.
        cloud.state().put("managerAuths", new JSONArray());
        swipe(2, 1);
        password("123456");
        dialogView().findViewById(R.id.ok).performClick();
        waitForToast("授权删除失败");
        assertEquals("the refusal leaves the row", Arrays.asList("1:2", "M1001:1", "M1002:1", "O9002:0"), rows());
    }

    @Test
    public void broadcastsSwitchTheSegmentAndMenuOpensApply() {
        synced();
        // Each broadcast switches the checked segment. ACTION_WAIT_APPLY selects rb4,
        // ACTION_INVALID selects rb3, and ACTION_EFFECTIVE shows the four rows in force.
        activity.sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_WAIT_APPLY"));
        waitFor(() -> rows().equals(Arrays.asList("1:2")));
        assertEquals(R.id.rb4, ((RadioGroup) activity.findViewById(R.id.segmentGroup)).getCheckedRadioButtonId());
        activity.sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_INVALID"));
        waitFor(() -> rows().isEmpty());
        assertEquals(R.id.rb3, ((RadioGroup) activity.findViewById(R.id.segmentGroup)).getCheckedRadioButtonId());
        activity.sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_EFFECTIVE"));
        waitFor(() -> rows().size() == 4);
        segment(R.id.rb4, "1:2");

        // Menu item 1 opens the apply screen.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(ApplyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void applicationReachesTheOwnersPendingList() throws Exception {
        // The visitor submits a request. An empty form fails on the owner account, and a filled
        // one is accepted and closes the screen. After the owner's pull, rb4 lists both request 1
        // and request 2.
        signIn("13800000002", "654321");
        ApplyActivity apply = Robolectric.setupActivity(ApplyActivity.class);
        apply.findViewById(R.id.apply).performClick();
        assertEquals("业主账号不符合", ShadowToast.getTextOfLatestToast());
        ((EditText) apply.findViewById(R.id.owner)).setText(OWNER);
        ((EditText) apply.findViewById(R.id.people)).setText("2");
        apply.findViewById(R.id.apply).performClick();
        waitForToast("申请已提交");
        assertTrue(apply.isFinishing());

        signIn(OWNER, "123456");
        open();
        pull();
        waitFor(() -> !list.isRefresh());
        segment(R.id.rb4, "1:2", "2:2");
    }

    @Test
    public void effectiveRules() {
        long now = System.currentTimeMillis();
        // M7 is an admin grant whose door ended an hour ago. O7 is a received grant with all 3
        // opens used. O8 is a given grant with all 3 opens used but still in its time window. O9
        // is a given grant whose door has effective 0.
        TitleMapAdmin over = new TitleMapAdmin();
        over.setSerialNumber("M7");
        over.setEndTime(now - HOUR);
        TitleHelperAdmin.insert(context(), OWNER, over);
        door("M7", 1, -1, 0, now - 2 * HOUR, now - HOUR);
        TitleMapGuest used = new TitleMapGuest();
        used.setSerialNumber("O7");
        TitleHelperGuest.insert(context(), OWNER, used);
        door("O7", 1, 3, 3, now - HOUR, now + HOUR);
        TitleMapHost given = new TitleMapHost();
        given.setSerialNumber("O8");
        TitleHelperHost.insert(context(), OWNER, given);
        door("O8", 1, 3, 3, now - HOUR, now + HOUR);
        TitleMapHost gone = new TitleMapHost();
        gone.setSerialNumber("O9");
        TitleHelperHost.insert(context(), OWNER, gone);
        door("O9", 0, -1, 0, now - HOUR, now + HOUR);
        open();
        // Only O8 counts as in force, despite its used-up opens, and its row gets view type 1. M7,
        // O7 and O9 land in rb3, where O9's row has view type 0.
        segment(R.id.rb2, "O8:1");
        assertEquals("a grant I gave in force gets both buttons", 1, adapter().getItemViewType(0));
        segment(R.id.rb3, "M7:0", "O7:0", "O9:0");
        assertEquals(0, adapter().getItemViewType(2));
    }

    /**
     * Inserts one AuthMsgMap for the owner with the given effective flag, open and used counts,
     * and time window.
     */
    private void door(String serial, int effective, int open, int used, long start, long end) {
        AuthMsgMap map = new AuthMsgMap();
        map.setSerialNumber(serial);
        map.setEffective(effective);
        map.setOpenNumber(open);
        map.setUsedOpenNumber(used);
        map.setStartTime(start);
        map.setEndTime(end);
        AuthMsgHelper.insert(context(), OWNER, map);
    }
}
