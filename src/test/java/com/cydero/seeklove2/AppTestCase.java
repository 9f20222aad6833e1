/*
 * Base class for the Robolectric tests. Before each test it clears AppUser's static instance and
 * starts Backend on the port of the app's server_url, and after each test it stops Backend.
 * launchAs saves a user and runs the splash, and openAs continues from there to the home screen
 * and the screen behind one of its buttons. find, clickText, dialogWith and toast locate what is
 * on screen. Helpers that wait for a result poll through waitUntil, which advances the main looper
 * while it waits.
 */
package com.cydero.seeklove2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydero.seeklove2.application.LokApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the backend stand-in for each test, and starts the app as a device holding a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startBackend() throws Exception {
        // Static fields outlive a single test in the same JVM, so the field is set to null to keep
        // one test's user from reaching the next.
        Field instance = AppUser.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Backend.start stops any running server and reloads its seed data, so every test starts
        // from the same data.
        Backend.start(app().getString(R.string.server_url));
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    static LokApp app() {
        return (LokApp) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until done holds, for at most 10 s. */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        // done is checked before the first sleep, so a condition that is already true returns at
        // once. Each pass sleeps 10 ms so other threads can run, then runs the main-looper work
        // due within the next 10 ms. The assertion fails with "timed out" once 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /** Starts the app through the splash as a device holding uid; the intent of the next screen. */
    static Intent launchAs(int uid) throws Exception {
        AppUser.getInstance().parseUser(new JSONObject().put("uid", uid));
        AppUser.getInstance().saveUser();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Two seconds of main-looper time are run first so that delayed work posted by the splash
        // within that span executes; waitUntil covers anything later.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // Unlike the peek above, getNextStartedActivity also removes the intent from the queue, so
        // a later call sees the next one.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Clicks the view under root that shows text. */
    static void clickText(View root, String text) {
        View view = find(root, text);
        assertTrue("no view shows " + text, view != null);
        view.performClick();
    }

    static View find(View root, String text) {
        // contentEquals accepts any CharSequence, such as styled text. The search is depth first
        // and the first match in child order wins; when root is not a ViewGroup the loop ends at
        // once.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The content of the newest showing dialog that shows text, once there is one. */
    static View dialogWith(final String text) throws Exception {
        final View[] found = new View[1];
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Later dialogs in the list overwrite found, so the last matching dialog is kept.
                // The whole decor view is returned so callers can also search its buttons.
                if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                    found[0] = dialog.getWindow().getDecorView();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for a toast; its text. */
    static String toast() throws Exception {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Resetting makes the next call wait for a new toast instead of returning this one again.
        ShadowToast.reset();
        return text;
    }

    /** Logs in as uid, then opens the screen of the home's entry button. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openAs(int uid, int entry) throws Exception {
        // The home screen is built with the intent the splash started, so it receives the same
        // extras.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launchAs(uid)).setup().get();
        home.findViewById(entry).performClick();
        // The intent started by the click is rebuilt by class name so the target screen gets its
        // extras. The cast to T is unchecked, so a wrong type fails where the caller assigns the
        // result.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
