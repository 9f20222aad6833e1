/*
 * Sends GET or POST requests to server_url plus a path through AsyncHttpHelper. Each caller's
 * listener is wrapped so it always receives a JSONObject. A successful answer that parses as JSON
 * arrives as (true, object); a failed request or a body that does not parse arrives as (false,
 * {"desc": network error text}).
 */
package com.cydero.seeklove2.util;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.application.LokApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the backend, whose address is the server_url setting. The listener gets (true, the
 * answer's JSONObject), or (false, a JSONObject whose desc says the network failed).
 */
public class AppAsyncHttpHelper {

    public static void httpsGet(String path, AsyncHttpHelper.RequestParams params, AsyncHttpHelper.OnHttpListener listener) {
        AsyncHttpHelper.request(false, url(path), params, toJson(listener));
    }

    public static void httpsPost(String path, AsyncHttpHelper.RequestParams params, AsyncHttpHelper.OnHttpListener listener) {
        AsyncHttpHelper.request(true, url(path), params, toJson(listener));
    }

    /**
     * The path is appended as given, so with a server_url that does not end in "/", a path such as
     * "/app/user/say_hello.php" must start with one.
     */
    private static String url(String path) {
        return LokApp.getInstance().getString(R.string.server_url) + path;
    }

    private static AsyncHttpHelper.OnHttpListener toJson(final AsyncHttpHelper.OnHttpListener listener) {
        return new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object content) {
                try {
                    if (success) {
                        // The content of a successful answer is cast to the response body String
                        // before parsing.
                        listener.onHttpListener(true, new JSONObject((String) content));
                        // Returning here keeps a parsed success from also being reported as a
                        // failure.
                        return;
                    }
                } catch (JSONException e) {
                    // A body that is not JSON falls through to the failure path below.
                    e.printStackTrace();
                }
                try {
                    listener.onHttpListener(false, new JSONObject().put("desc", "网络连接失败，请检查网络"));
                } catch (JSONException e) {
                    // put with a non-null string key is not expected to throw, so the checked
                    // exception is turned into an unchecked one.
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
