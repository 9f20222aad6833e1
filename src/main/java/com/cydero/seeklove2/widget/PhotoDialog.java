/*
 * A ThemeDialog whose setTitle returns the dialog itself, so calls can be chained, as in new
 * PhotoDialog(ctx).setTitle(t).
 */
package com.cydero.seeklove2.widget;

import android.content.Context;

/** A titled choice of where a picture comes from. */
public class PhotoDialog extends ThemeDialog {

    public PhotoDialog(Context context) {
        super(context);
    }

    public PhotoDialog setTitle(String title) {
        setMessageTips(title);
        return this;
    }
}
