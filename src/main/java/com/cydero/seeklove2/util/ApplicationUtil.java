/*
 * Static helpers shared by the screens: toasts, explicit activity starts with optional extras, one
 * tracked loading dialog, hiding the keyboard, checking external storage and reading a picked
 * image's Uri. executorService is the shared background pool that ImageHelper runs its downloads
 * on.
 */
package com.cydero.seeklove2.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cydero.seeklove2.widget.LoadingDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplicationUtil {

    /**
     * A cached pool creates threads only when needed and reuses idle ones.
     */
    public static ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Only one loading dialog is tracked at a time; creating a new one closes the one before.
     */
    private static Dialog loadingDialog;

    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }

    /** Starts cls with the bundle as the intent's extras. */
    public static void jumpToActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /** A new loading dialog, which dismissLoadingDialog() closes. */
    public static Dialog createLoadingDialog(Context context) {
        // Returns the dialog without showing it; the caller shows it.
        dismissLoadingDialog();
        loadingDialog = new LoadingDialog(context);
        return loadingDialog;
    }

    public static void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared so that a second dismiss call does nothing.
            loadingDialog = null;
        }
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static boolean hasSDCard() {
        // True only when the state is exactly MEDIA_MOUNTED, so storage mounted read-only counts
        // as false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The Uri of the image that a gallery pick returned. */
    public static Uri getUri(Context context, Intent data) {
        // Returns the intent's data Uri as it is.
        return data.getData();
    }
}
