/*
 * Checks that the app uses Jacapush for push messaging and has it on by default, and that turning
 * it off reaches three places: Jacapush, the app's own flag and the stored value in the "settings"
 * preferences.
 */
package com.quavaren.wallaby;

import android.content.Context;

import com.quavaren.push.Jacapush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WallabyApplicationTest {

    @Test
    public void pushMessagingRunsThroughJacapushAndIsKept() {
        WallabyApplication app = (WallabyApplication) RuntimeEnvironment.getApplication();
        assertEquals(PushManagerInterface.PushProvider.JACAPUSH, app.getPushMessagingProvider());
        assertTrue(app.isPushMessagingEnabled());
        assertTrue(Jacapush.getInstance().isEnabled());

        app.setPushMessagingEnabled(false);

        assertFalse(Jacapush.getInstance().isEnabled());
        assertFalse(app.isPushMessagingEnabled());
        // Reading with a default of true means a missing key would fail this check, so the false
        // value must actually have been written.
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true));
    }
}
