/*
 * Loads avatar images off the main thread and creates or shrinks local JPEG files. loadCircleImage
 * downloads on ApplicationUtil's pool and posts the result back to the main looper.
 * createOriginalImageUri names new files in the app's external Pictures directory, and
 * compressOriginalImage writes its downscaled copies through it.
 */
package com.cydero.seeklove2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cydero.seeklove2.application.LokApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageHelper {

    /**
     * Makes two Uris created in the same millisecond differ, for example IMG_<ms>_1.jpg and
     * IMG_<ms>_2.jpg.
     */
    private static final AtomicInteger count = new AtomicInteger();

    /** Shows the placeholder at once, then the image at url, if any, cut round. */
    public static void loadCircleImage(final String url, final ImageView view, int placeholder) {
        view.setImageResource(placeholder);
        // The tag records the last url asked for on this view. A reused view that was given a new
        // url ignores the older download, because the tag no longer matches.
        view.setTag(url);
        // An empty url still resets the tag, so a download already running for this view is
        // dropped.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ApplicationUtil.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream returns null for data it cannot decode; the placeholder then
                    // stays.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // Views may only be changed on the main thread, so the drawable is set from a
                    // task posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null && url.equals(view.getTag())) {
                                RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
                                round.setCircular(true);
                                view.setImageDrawable(round);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** A new file:// Uri for a JPEG in external storage. */
    public static Uri createOriginalImageUri() {
        File dir = LokApp.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // mkdirs does nothing when the directory already exists.
        dir.mkdirs();
        return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + "_" + count.incrementAndGet() + ".jpg"));
    }

    /**
     * A smaller JPEG copy of the image at uri, at most 1280 px a side; its Uri is its plain path,
     * as the gallery's Uris are made here.
     */
    public static Uri compressOriginalImage(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Halves until the longer side is at most 1280, using integer division. For 4000x3000:
        // 4000/1 and 4000/2 are over 1280, 4000/4 = 1000 is not, so the copy is 1000x750. If the
        // bounds cannot be read, the sizes are negative and the loop is skipped.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1280) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
        if (bitmap == null) {
            // A file that cannot be decoded is returned unchanged.
            return uri;
        }
        String compressed = createOriginalImageUri().getPath();
        try (FileOutputStream out = new FileOutputStream(compressed)) {
            // JPEG at quality 70.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            return Uri.parse(compressed);
        } catch (Exception e) {
            e.printStackTrace();
            // If the copy cannot be written, the original Uri is returned.
            return uri;
        }
    }

    public static void deleteCropImageByUri(Uri uri) {
        if (uri != null) {
            // A null Uri is ignored, and the result of delete is not checked.
            new File(uri.getPath()).delete();
        }
    }
}
