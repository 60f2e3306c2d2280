package com.lansato.bledoor;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.stub.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app tests: the cloud stand-in on loopback, and waiting for its answers.
 */
public abstract class AppTest {
    protected CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.startForApp();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the HTTP answers arrive there). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The account as LoginActivity leaves it after a successful login. */
    protected void signIn(String username, String password) {
        CloudConfig.getCloudConfig().putString(context(), "key_username", username);
        CloudConfig.getCloudConfig().putString(context(), "key_password", password);
        CloudConfig.getCloudConfig().putBoolean(context(), "key_logined", true);
    }
}
