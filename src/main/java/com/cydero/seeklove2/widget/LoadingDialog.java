/*
 * A Dialog on DialogTheme whose only content is a ProgressBar; back presses and outside taps do
 * not close it.
 */
package com.cydero.seeklove2.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.cydero.seeklove2.R;

/** A plain loading dialog: a spinner that the user cannot cancel. */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
