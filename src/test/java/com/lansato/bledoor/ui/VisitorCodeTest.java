/*
 * Robolectric tests of three visitor screens: a QR code built locally for a home or company
 * address, a QR code fetched for a serial number, and a six-digit dynamic password. Every test
 * starts with the owner signed in, admin grants stored and storage permissions granted. Each test
 * clicks through the screen and then checks the built command, the started intent, the saved file
 * or the toast shown. A share is detected from entries logged under the tag "WXAPI", not from any
 * real transfer. Refusals are provoked by passing other serial numbers or by overwriting
 * "key_password" in CloudConfig.
 */
package com.lansato.bledoor.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansato.bledoor.AppTest;
import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.util.CreateQRnumUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisitorCodeTest extends AppTest {
    /**
     * The owner account that account() signs in and gives admin grants before each test.
     */
    private static final String OWNER = "13800000001";

    @Before
    public void account() throws Exception {
        signIn(OWNER, "123456");
        storeAdminGrants(OWNER);
        // Both storage permissions are granted so the save button can write to the public Pictures
        // directory that the first test lists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * True once any "WXAPI" log line holds "type=" plus the given name. Log entries build up
     * during a test, so a check also sees shares made earlier in the same test.
     */
    private boolean shared(String type) {
        return ShadowLog.getLogsForTag("WXAPI").stream().anyMatch(l -> l.msg.contains("type=" + type));
    }

    /**
     * Opens the local code screen on home addresses (rb1), waits for the first home address, asks
     * for one visitor and creates the code. The activity is returned so the caller can check
     * whether sharing finished it.
     */
    private QRcodeApplyActivity localCode() {
        QRcodeApplyActivity activity = Robolectric.setupActivity(QRcodeApplyActivity.class);
        ((RadioButton) activity.findViewById(R.id.rb1)).setChecked(true);
        TextView spinner = activity.findViewById(R.id.spinnerAddr);
        // Create is clicked only after this text appears, which ties the command read by the
        // caller to this exact address.
        waitFor(() -> spinner.getText().toString().equals("[家庭] 阳光花园1栋1单元"));
        ((TextView) activity.findViewById(R.id.people)).setText("1");
        activity.findViewById(R.id.create_qrcode).performClick();
        // The code dialog must hold a drawn image; a null drawable means no code was rendered.
        assertNotNull(((ImageView) dialogView().findViewById(R.id.iv_code)).getDrawable());
        return activity;
    }

    @Test
    public void localVisitorCodeIsSharedOrSaved() {
        QRcodeApplyActivity activity = localCode();
        // getCmd() is static and holds the latest command built. Here it must start with the home
        // address prefix; the company code below starts differently.
        assertTrue(CreateQRnumUtil.getCmd().startsWith("V0001046d8391,"));
        dialogView().findViewById(R.id.btn_share_qrcode).performClick();
        assertTrue(shared("WXImageObject"));
        // A share closes the apply screen.
        assertTrue(activity.isFinishing());

        // A fresh screen on company addresses (rb2). Its first entry is awaited before the spinner
        // is opened.
        QRcodeApplyActivity company = Robolectric.setupActivity(QRcodeApplyActivity.class);
        ((RadioButton) company.findViewById(R.id.rb2)).setChecked(true);
        TextView spinner = company.findViewById(R.id.spinnerAddr);
        waitFor(() -> spinner.getText().toString().equals("[公司] 展示主机1"));
        spinner.performClick();
        // The spinner opens a popup whose content is a ListView. Clicking entry 3 must change the
        // spinner text to "[公司] 科技园A座".
        ListView addresses = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(addresses).performItemClick(3);
        assertEquals("[公司] 科技园A座", spinner.getText().toString());
        ((TextView) company.findViewById(R.id.people)).setText("1");
        company.findViewById(R.id.create_qrcode).performClick();
        // The company code's prefix differs from the home one, which shows that the chosen address
        // feeds the command.
        assertTrue(CreateQRnumUtil.getCmd().startsWith("V000108798311,"));

        localCode();
        dialogView().findViewById(R.id.btn_save_qrcode).performClick();
        // Exactly one non-empty file in Pictures proves the save wrote one image and that the
        // earlier share wrote nothing there.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    /**
     * Works for both server-backed screens. It passes the serial number and a one-entry "macList"
     * as extras, starts the activity and clicks create at once, so the request is already running
     * when it returns.
     */
    private <A extends android.app.Activity> A codeScreen(Class<A> type, String serial) {
        Intent intent = new Intent(context(), type).putExtra("serialNumber", serial)
                .putStringArrayListExtra("macList", new ArrayList<String>(Arrays.asList("0001046d8391")));
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        activity.findViewById(R.id.create_qrcode).performClick();
        return activity;
    }

    /** A limited count must be a number from the field, at most 999. */
    private void countRules(android.app.Activity activity) {
        ((CheckBox) activity.findViewById(R.id.checkOpenNum)).setChecked(true);
        EditText count = activity.findViewById(R.id.count);
        // Two bad counts, each followed by a click. A blank " " must give the missing-count toast.
        // "12345678901" is larger than the int range yet must give the over-999 toast, not an
        // error.
        for (String[] c : new String[][]{{" ", "请填写开门次数"}, {"12345678901", "开门次数不能超过999次"}}) {
            count.setText(c[0]);
            activity.findViewById(R.id.create_qrcode).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void serverVisitorCodeIsShown() {
        QRcodeApplyActivity1 activity = codeScreen(QRcodeApplyActivity1.class, "M1001");
        // The reply comes back later, so the test waits until a started activity is queued before
        // it reads that activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRcodeShowActivity.class.getName(), show.getComponent().getClassName());
        // The shown content is "V" followed by the serial number that was passed in.
        assertTrue(show.getStringExtra("content").startsWith("VM1001"));
        QRcodeShowActivity screen = Robolectric.buildActivity(QRcodeShowActivity.class, show).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.iv_code)).getDrawable());
        // With the limit checkbox left unticked, the show screen displays 999 opens.
        assertEquals("999", ((TextView) screen.findViewById(R.id.tv_count)).getText().toString());
        shadowOf(screen).clickMenuItem(1);
        assertTrue(shared("WXImageObject"));
        // The count rules are checked on the apply screen after it has already opened the show
        // screen once.
        countRules(activity);

        // M1002 must be refused as lacking QR support. A wrong stored password must then give the
        // account error, even for the serial that worked.
        codeScreen(QRcodeApplyActivity1.class, "M1002");
        waitForToast("系统不支持二维码功能");
        CloudConfig.getCloudConfig().putString(context(), "key_password", "bad");
        codeScreen(QRcodeApplyActivity1.class, "M1001");
        waitForToast("账号密码错误");
    }

    @Test
    public void dynamicPasswordIsShown() {
        DynamicPasswordActivity activity = codeScreen(DynamicPasswordActivity.class, "M1001");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicPasswordShowActivity.class.getName(), show.getComponent().getClassName());
        // The password is exactly six digits, and the show screen must display it unchanged.
        assertTrue(show.getStringExtra("content").matches("[0-9]{6}"));
        DynamicPasswordShowActivity screen = Robolectric.buildActivity(DynamicPasswordShowActivity.class, show).setup().get();
        assertEquals(show.getStringExtra("content"), ((TextView) screen.findViewById(R.id.tv_password)).getText().toString());
        // The begin time is passed through the intent and shown as it is.
        assertEquals(show.getStringExtra("beginTime"), ((TextView) screen.findViewById(R.id.tv_from)).getText().toString());
        shadowOf(screen).clickMenuItem(1);
        assertTrue(shared("WXImageObject"));
        countRules(activity);

        // Three refusals, each awaited by its toast. M9999 gives a fetch failure, M1002 a
        // not-supported toast, and a wrong stored password the account error.
        codeScreen(DynamicPasswordActivity.class, "M9999");
        waitForToast("获取动态密码失败");
        codeScreen(DynamicPasswordActivity.class, "M1002");
        waitForToast("不支持动态密码授权");
        CloudConfig.getCloudConfig().putString(context(), "key_password", "bad");
        codeScreen(DynamicPasswordActivity.class, "M1001");
        waitForToast("账号密码错误");
    }
}
