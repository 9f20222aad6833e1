/*
 * Shows the dialog_rob layout in a dialog that the user cannot dismiss by back press or an outside
 * touch. Tapping the img_rob image opens MobileVerifyActivity and then dismisses the fragment,
 * which is the only way out that this class offers.
 */
package com.cydero.seeklove2.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.cydero.seeklove2.MobileVerifyActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.util.ApplicationUtil;

public class RobDialog   extends DialogFragment implements View.OnClickListener{
    private Dialog dialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.DialogTheme);
        setCancelable(false);
        dialog.setContentView(R.layout.dialog_rob);

        View view=dialog.findViewById(R.id.img_rob);
        view.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_rob:
                // Launches first with no extras, then dismisses so the dialog does not remain over
                // the new screen.
                ApplicationUtil.jumpToActivity(getContext(), MobileVerifyActivity.class,null);
                dismiss();



        }
    }
}
