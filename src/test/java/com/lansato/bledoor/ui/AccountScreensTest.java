/*
 * Drives the login, forgotten-password and picture-view screens through Robolectric against the
 * fake cloud from AppTest, and checks what each screen stores, toasts and starts next. login() is
 * the shared entry point: it fills both fields on a freshly set-up LoginActivity, clicks, and
 * returns the screen so a test can wait on its finishing or on a toast. The reset test runs the
 * two forgot-password steps in order. Step 2 is built from the intent step 1 started, and it is
 * checked against the code the cloud issued for that number.
 */
package com.lansato.bledoor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.lansato.bledoor.AppTest;
import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppTest {

    /**
     * Each call sets up a new LoginActivity, so a second call in the same test starts from empty
     * fields rather than reusing the earlier screen.
     */
    private LoginActivity login(String username, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void loginStoresTheAccount() {
        LoginActivity activity = login("13800000001", "123456");
        // The cloud answers the login asynchronously and the screen finishes only after
        // acceptance, so the result code and the stored values are read only after this wait.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CloudConfig config = CloudConfig.getCloudConfig();
        // The credentials and the logged-in flag are read back through CloudConfig under the keys
        // the app writes them to.
        assertEquals("13800000001", config.getString(activity, "key_username"));
        assertEquals("123456", config.getString(activity, "key_password"));
        assertTrue(config.getBoolean(activity, "key_logined"));
    }

    @Test
    public void wrongPasswordOrEmptyFieldsAreRefused() {
        // An empty password is refused before any cloud call, so its toast can be read at once;
        // the wrong password below needs waitForToast because the refusal comes from the cloud.
        LoginActivity activity = login("13800000001", "");
        assertEquals("请输入手机号码和密码", ShadowToast.getTextOfLatestToast());
        activity = login("13800000001", "bad");
        waitForToast("账号或密码错误");
        assertFalse(activity.isFinishing());
        // A refused login must store nothing: no username, and the logged-in flag stays false.
        assertNull(CloudConfig.getCloudConfig().getString(activity, "key_username"));
        assertFalse(CloudConfig.getCloudConfig().getBoolean(activity, "key_logined"));
        activity.findViewById(R.id.forgot).performClick();
        assertEquals(ForgotPassword1Activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordIsReset() {
        ForgotPassword1Activity step1 = Robolectric.setupActivity(ForgotPassword1Activity.class);
        EditText phone = step1.findViewById(R.id.phoneNumber);
        step1.findViewById(R.id.next).performClick();
        // Validation runs in order: an empty number is caught first, then a ten-digit one; neither
        // reaches the cloud, which codeFor returning null confirms.
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        phone.setText("1380000000");
        step1.findViewById(R.id.next).performClick();
        assertEquals("手机号码不符合规范", ShadowToast.getTextOfLatestToast());
        assertNull(cloud.codeFor("1380000000"));

        phone.setText("13800000002");
        step1.findViewById(R.id.next).performClick();
        // A valid number gets a code issued and starts step 2 with the number in the "phoneNumber"
        // extra.
        waitForToast("获取成功");
        Intent next = shadowOf(step1).getNextStartedActivity();
        assertEquals(ForgotPassword2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000002", next.getStringExtra("phoneNumber"));
        // Asking again for the same number straight away is refused by the cloud's sending limits
        // and shows the failure toast.
        step1.findViewById(R.id.next).performClick();
        waitForToast("获取失败,一个手机号码一天只能获取5次验证码且发送间隔为120秒");

        // buildActivity keeps the controller so step 2 can be torn down at the end; the intent is
        // the one step 1 started, so it carries the number.
        ActivityController<ForgotPassword2Activity> screen = Robolectric.buildActivity(ForgotPassword2Activity.class, next).setup();
        ForgotPassword2Activity step2 = screen.get();
        ((EditText) step2.findViewById(R.id.editText_pwd1)).setText("abc123");
        ((EditText) step2.findViewById(R.id.editText_pwd2)).setText("abc124");
        ((EditText) step2.findViewById(R.id.editText_code)).setText("000000".equals(cloud.codeFor("13800000002")) ? "111111" : "000000");
        // The code field is set to whichever of two values differs from the issued code, so the
        // wrong-code case below is certain. The mismatched passwords are refused first, on the
        // screen itself, before the code matters.
        step2.findViewById(R.id.register).performClick();
        assertEquals("输入密码不一致", ShadowToast.getTextOfLatestToast());
        ((EditText) step2.findViewById(R.id.editText_pwd2)).setText("abc123");
        // With matching passwords the request reaches the cloud, which rejects the wrong code.
        step2.findViewById(R.id.register).performClick();
        waitForToast("密码修改失败，验证码不正确");

        ((EditText) step2.findViewById(R.id.editText_code)).setText(cloud.codeFor("13800000002"));
        step2.findViewById(R.id.register).performClick();
        // The issued code is accepted and the screen sends the user on to LoginActivity.
        waitForToast("密码修改成功");
        assertEquals(LoginActivity.class.getName(),
                shadowOf(step2).getNextStartedActivity().getComponent().getClassName());

        // The new password logs in and a different one is refused, which shows the cloud stored
        // the change.
        waitFor(login("13800000002", "abc123")::isFinishing);
        login("13800000002", "654321");
        waitForToast("账号或密码错误");
        // Step 2 was built through a controller, so it is ended through that controller.
        screen.pause().stop().destroy();
    }

    @Test
    public void unknownNumberCannotReset() {
        // Step 2 is opened directly with a number the fake cloud has no account for and with no
        // code requested, so the cloud answers with the unregistered-account toast.
        Intent intent = new Intent(context(), ForgotPassword2Activity.class).putExtra("phoneNumber", "13900000000");
        ActivityController<ForgotPassword2Activity> screen = Robolectric.buildActivity(ForgotPassword2Activity.class, intent).setup();
        ForgotPassword2Activity step2 = screen.get();
        ((EditText) step2.findViewById(R.id.editText_code)).setText("123456");
        ((EditText) step2.findViewById(R.id.editText_pwd1)).setText("abc");
        ((EditText) step2.findViewById(R.id.editText_pwd2)).setText("abc");
        step2.findViewById(R.id.register).performClick();
        waitForToast("账号未注册");
        screen.pause().stop().destroy();
    }

    @Test
    public void imageShowFetchesThePicture() {
        // Fetching the picture needs a signed-in account, so the credentials are stored before the
        // screen starts.
        signIn("13800000001", "123456");
        Intent intent = new Intent(context(), ImageShowActivity.class).putExtra("imageName", "face_13800000002_1.png");
        ImageShowActivity activity = Robolectric.buildActivity(ImageShowActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.img_show);
        // The picture is loaded in the background and the view gets a drawable only once the
        // bitmap has arrived; the assert then checks that a real bitmap is behind it.
        waitFor(() -> image.getDrawable() != null);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
