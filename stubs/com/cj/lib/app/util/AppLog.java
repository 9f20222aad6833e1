// Stand-in for the app library's logger (com.cj.lib.app.util), which is not served: logs to android.util.Log.
package com.cj.lib.app.util;

import android.util.Log;

public class AppLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
