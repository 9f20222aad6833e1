// Stand-in for the app's HTTP client library (com.cj.lib.app.http), which is not served: the
// members the app calls, doing real HTTP with HttpURLConnection on a worker thread.
package com.cj.lib.app.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncHttpHelper {

    public interface OnHttpListener {
        /** content is the answer's body as a String, or the failure's message. */
        void onHttpListener(boolean success, Object content);
    }

    public static class RequestParams {
        final Map<String, Object> values = new LinkedHashMap<>();

        public void put(String key, String value) {
            values.put(key, value);
        }

        public void put(String key, File file) throws FileNotFoundException {
            if (file == null || !file.isFile()) {
                throw new FileNotFoundException(String.valueOf(file));
            }
            values.put(key, file);
        }

        boolean hasFile() {
            for (Object v : values.values()) {
                if (v instanceof File) return true;
            }
            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                try {
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            return sb.toString();
        }
    }

    private static final ExecutorService worker = Executors.newCachedThreadPool();
    private static final CookieManager cookies = new CookieManager();

    /** Sends a GET (params as the query) or a POST (a form, or multipart with a file). */
    public static void request(final boolean post, final String url, final RequestParams params,
                               final OnHttpListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                String body;
                try {
                    body = send(post, url, params == null ? new RequestParams() : params);
                    ok = true;
                } catch (Exception e) {
                    body = String.valueOf(e);
                    ok = false;
                }
                final boolean success = ok;
                final String content = body;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onHttpListener(success, content);
                    }
                });
            }
        });
    }

    private static String send(boolean post, String url, RequestParams params) throws Exception {
        String query = params.toString();
        if (!post && !query.isEmpty()) url += (url.contains("?") ? "&" : "?") + query;
        URI uri = new URI(url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        for (Map.Entry<String, List<String>> e : cookies.get(uri, Collections.<String, List<String>>emptyMap()).entrySet()) {
            for (String v : e.getValue()) conn.addRequestProperty(e.getKey(), v);
        }
        if (post) {
            conn.setDoOutput(true);
            byte[] data;
            if (params.hasFile()) {
                String boundary = "----" + Long.toHexString(System.nanoTime());
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                data = multipart(params, boundary);
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                data = query.getBytes("UTF-8");
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
        }
        int status = conn.getResponseCode();
        cookies.put(uri, conn.getHeaderFields());
        if (status >= 400) throw new java.io.IOException("HTTP " + status);
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static byte[] multipart(RequestParams params, String boundary) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> e : params.values.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"").getBytes("UTF-8"));
            if (e.getValue() instanceof File) {
                File f = (File) e.getValue();
                out.write(("; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                out.write(Files.readAllBytes(f.toPath()));
            } else {
                out.write(("\r\n\r\n" + e.getValue()).getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }
}
