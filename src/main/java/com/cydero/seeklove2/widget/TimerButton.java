/*
 * Disables itself for the length of duration while a CountDownTimer shows the whole seconds left,
 * then restores its earlier label and enables itself again.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

/** A button that, once started, stays off and shows the seconds left until its duration ends. */
public class TimerButton extends Button {

    private long duration = 60 * 1000;

    public TimerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long ms) {
        duration = ms;
    }

    public void startCountDown() {
        // The label is kept before it is replaced so that onFinish can restore it.
        final CharSequence text = getText();
        setEnabled(false);
        setText(duration / 1000 + "秒");
        new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long left) {
                // Rounds up, so 59,400 ms left shows 60 instead of 59; the label set before the
                // timer starts divides duration without rounding.
                setText((left + 999) / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                setText(text);
                setEnabled(true);
            }
        }.start();
    }
}
