/*
 * Adapts ThemeDialog to a single button and turns its position-based click callback into one that
 * receives the clicked button view.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.view.View;

/** A message and one confirm button, which runs the listener and closes the dialog. */
public class SingleThemeDialog extends ThemeDialog {

    public interface OnActionClickListener {
        void onActionClick(View v);
    }

    public SingleThemeDialog(Context context) {
        super(context);
        setItems(new String[]{"确定"});
    }

    public void setMsg(String msg) {
        setMessageTips(msg);
    }

    public void setOnActionClickListener(final OnActionClickListener listener) {
        setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
            @Override
            public void onActionClick(int position) {
                // The only label set is at position 0, so this always passes the one button that
                // setItems placed in buttons.
                listener.onActionClick(buttons.getChildAt(position));
            }
        });
    }
}
