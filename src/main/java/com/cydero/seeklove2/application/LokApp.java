/*
 * Holds process-wide state: the instance set in onCreate, the user config and the open home
 * screen. It also sends greetings for a list of user ids. getInstance returns null until onCreate
 * has run, so AppUser and AppAsyncHttpHelper, which both call it, must not be used earlier.
 */
package com.cydero.seeklove2.application;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cydero.seeklove2.AppUser;
import com.cydero.seeklove2.MainActivity;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;

import java.util.List;

public class LokApp extends Application {

    private static LokApp instance;
    private final UserConfigManager userConfigManager = new UserConfigManager();
    /**
     * A strong reference to the home screen; MainActivity's onDestroy clears it.
     */
    private MainActivity mainActivity;

    public static LokApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public UserConfigManager getUserConfigManager() {
        return userConfigManager;
    }

    /** Closes the screen. */
    public void removeActivity(Activity activity) {
        activity.finish();
    }

    /** The open home screen, else null. */
    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    /** Greets each of the users in one request; an empty list sends nothing. */
    public void onekeySayHello(List<Integer> ids) {
        if (ids.isEmpty()) {
            return;
        }
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        // The sender is the saved user's id, which is 0 when no user is saved.
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        // The ids are joined by commas: [3, 17] becomes "3,17".
        params.put("ids", TextUtils.join(",", ids));
        // The answer is ignored, so the caller gets no success or failure signal.
        AppAsyncHttpHelper.httpsPost("/app/user/say_hello.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object content) {
            }
        });
    }
}
