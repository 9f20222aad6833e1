// Stand-in for the analytics service wrapper (an outside service, not rebuilt): logs each event.
package com.cj.xinhai.show.pay.util;

import android.content.Context;
import android.util.Log;

public class UmengUtil {
    public static void onEventTimes(Context context, String eventId, String label) {
        Log.d("UmengUtil", eventId + ": " + label);
    }
}
