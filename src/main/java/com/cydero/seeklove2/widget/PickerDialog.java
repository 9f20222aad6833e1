/*
 * Adds a NumberPicker to ThemeDialog's content with one confirm entry. initData fills the labels,
 * setValue picks an index and attachTargetLabel names the TextView that confirm writes the chosen
 * label into. Confirm reads the picker's labels at click time, so the most recent initData decides
 * what is written.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.widget.NumberPicker;
import android.widget.TextView;

/** Picks one of the labels; confirm writes it into the attached label. */
public class PickerDialog extends ThemeDialog {

    private final NumberPicker picker;
    private TextView targetLabel;

    public PickerDialog(Context context) {
        super(context);
        picker = new NumberPicker(context);
        // The picker is inserted at index 1 of ThemeDialog's content.
        content.addView(picker, 1);
        setItems(new String[]{"确定"});
        setOnActionClickListener(new OnActionClickListener() {
            @Override
            public void onActionClick(int position) {
                String[] labels = picker.getDisplayedValues();
                // Writes nothing when no label is attached or the last initData was empty.
                if (targetLabel != null && labels != null) {
                    targetLabel.setText(labels[picker.getValue()]);
                }
            }
        });
    }

    public void attachTargetLabel(TextView label) {
        targetLabel = label;
    }

    public void setTitle(String title) {
        setMessageTips(title);
    }

    public void initData(String[] labels) {
        // The old labels are cleared before the range changes, so the picker never holds a label
        // array shorter than its range, for example going from 5 labels to 3.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        // An empty array gives the range 0..0 with no labels, so confirm then writes nothing.
        picker.setMaxValue(Math.max(0, labels.length - 1));
        picker.setDisplayedValues(labels.length > 0 ? labels : null);
    }

    public void setValue(int value) {
        // The value is an index into the labels from the last initData.
        picker.setValue(value);
    }
}
