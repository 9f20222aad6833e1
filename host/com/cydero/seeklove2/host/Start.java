/*
 * Runs the app without a device through JUnit and Robolectric. main passes the optional user id to
 * the test as a system property, and run() reads it back after JUnitCore starts the test in the
 * same process. run() then starts the backend at the server_url address, seeds the saved user, and
 * loops: it builds each activity that was started, advances the main looper and prints any newly
 * shown dialogs. The backend must be up and the user saved before the launcher activity is built,
 * because that activity may read the user or send requests in onCreate.
 */
package com.cydero.seeklove2.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydero.seeklove2.AppUser;
import com.cydero.seeklove2.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: starts the backend stand-in, launches the manifest's launcher activity
 * under Robolectric (as a device holding the given user id, if any) and prints each screen that
 * opens with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * With no argument the uid is "0", which run() treats as no saved user. The exit code is 0
     * only when the test passed, and each failure's stack trace is printed first.
     */
    public static void main(String[] args) {
        System.setProperty("start.uid", args.length > 0 ? args[0] : "0");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // This is the same string that AppAsyncHttpHelper puts in front of every request path, so
        // the app's calls reach this backend.
        Backend.start(app.getString(R.string.server_url));
        int uid = Integer.parseInt(System.getProperty("start.uid", "0"));
        // Only the uid is seeded, so the other fields keep parseUser's defaults. saveUser writes
        // them to SharedPreferences so that a fresh AppUser would read them back.
        if (uid != 0) {
            AppUser.getInstance().parseUser(new JSONObject().put("uid", uid));
            AppUser.getInstance().saveUser();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Set<Dialog> printed = new HashSet<>();
        // idle counts rounds in which no activity was started and is reset whenever one is built.
        // The loop therefore ends after 100 quiet rounds in a row, each one a 20 ms sleep plus 100
        // ms of looper time.
        for (int idle = 0; idle < 100; idle++) {
            if (intent != null) {
                // setup() takes the activity through create, start and resume until it is visible,
                // so its decor view holds the laid-out screen.
                Activity screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                System.out.println("== " + screen.getClass().getSimpleName() + " " + intent.getExtras());
                print(screen.getWindow().getDecorView(), "  ");
                idle = 0;
            }
            Thread.sleep(20);
            // Advancing the looper runs the tasks posted to the main thread, such as answers to
            // requests and dialogs that were queued to show.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs keeps returning dialogs that were already seen; the set makes
                // each dialog print once, and only while it is showing.
                if (dialog.isShowing() && printed.add(dialog)) {
                    System.out.println("  [dialog]");
                    print(dialog.getWindow().getDecorView(), "    ");
                }
            }
            // Returns the next intent started since the last call, or null when there is none,
            // which lets the idle count grow.
            intent = shadowOf(app).getNextStartedActivity();
        }
        Backend.stop();
    }

    /**
     * Walks the tree depth-first in child order and prunes any subtree that is not shown. Buttons
     * are printed too, because they are TextViews. The indent is the same at every depth.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
