/*
 * Checks where the splash sends each stored uid once Backend answers, and that with Backend
 * stopped the splash shows a toast, stays open and starts nothing.
 */
package com.cydero.seeklove2;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestCase {

    @Test
    public void savedCompleteUserReachesHomeSaved() throws Exception {
        Intent next = launchAs(1001);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // launchAs stores only the uid, so the phone here and the login flag in preferences show
        // that the server's answer was saved.
        assertEquals("13800001001", AppUser.getInstance().getUser().getPhone());
        assertTrue(app().getSharedPreferences("app_user", 0).getBoolean("login", false));
        assertEquals("2", app().getUserConfigManager().getConfigValue("income", "5万-10万"));
    }

    @Test
    public void eachResultOpensItsScreen() throws Exception {
        // Which screen each uid leads to depends on its state in the seed data, which session.php
        // returns as result.
        assertEquals(NavActivity.class.getName(), launchAs(0).getComponent().getClassName());
        assertEquals(NavActivity.class.getName(), launchAs(1007).getComponent().getClassName());
        assertEquals(RegisterPerfectInformationActivity.class.getName(), launchAs(1005).getComponent().getClassName());
        Intent verify = launchAs(1006);
        assertEquals(MobileVerifyActivity.class.getName(), verify.getComponent().getClassName());
        // The default is false, so the splash must set the login extra to true.
        assertTrue(verify.getBooleanExtra("login", false));
    }

    @Test
    public void failedCallShowsToastAndSplashStays() throws Exception {
        Backend.stop();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time, as in launchAs, before waiting for the toast.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("网络连接不可用", toast());
        assertFalse(splash.isFinishing());
        // Null means no activity was started at all.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
