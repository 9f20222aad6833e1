/*
 * Builds a dialog entirely in code: a vertical LinearLayout, padded by 16 dp, holds a TextView for
 * the message above a horizontal row of buttons. setItems rebuilds that row. Each button dismisses
 * the dialog and then passes its index to whichever listener is set when it is clicked, so the
 * listener can be set before or after the items. The setters return this so calls can be chained.
 */
package com.cydero.seeklove2.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydero.seeklove2.R;

/** A message over a row of buttons; a tap on one reports its position and closes the dialog. */
public class ThemeDialog extends Dialog {

    public interface OnActionClickListener {
        void onActionClick(int position);
    }

    protected final LinearLayout content;
    protected final LinearLayout buttons;
    private final TextView message;
    private OnActionClickListener listener;

    public ThemeDialog(Context context) {
        super(context, R.style.DialogTheme);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, truncated by the cast: a density of 1.5 gives 24 and 2.75 gives 44.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        message = new TextView(context);
        buttons = new LinearLayout(context);
        content.addView(message);
        content.addView(buttons);
        setContentView(content);
    }

    public ThemeDialog setMessageTips(String tips) {
        message.setText(tips);
        return this;
    }

    public ThemeDialog setItems(String[] items) {
        // Clearing first makes a second call replace the row instead of adding to it, so positions
        // start again at 0.
        buttons.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            // Each click handler captures its own copy of the index, not the loop counter.
            final int position = i;
            Button button = new Button(getContext());
            button.setText(items[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes even when no listener is set, and the listener is read at
                    // click time, not when the button is built.
                    dismiss();
                    if (listener != null) {
                        listener.onActionClick(position);
                    }
                }
            });
            // A width of 0 with weight 1 splits the row equally: three items each get a third.
            buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return this;
    }

    public ThemeDialog setOnActionClickListener(OnActionClickListener listener) {
        this.listener = listener;
        return this;
    }
}
