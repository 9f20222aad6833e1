/*
 * Dialog fragment that draws a sign-in calendar from a JSON string and hands the user's choices to
 * a PriorityListener. onCreateDialog builds the views and draws the calendar from the
 * "calendar_list_msg" argument. Pressing sign-in posts a request, redraws the calendar from the
 * answer and gives the new JSON to refreshCache. setListener must be called before any button is
 * pressed or any sign-in answer arrives, because the listener is used without a null check.
 */
package com.cydero.seeklove2;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;
import com.cydero.seeklove2.util.ApplicationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This week's sign-in calendar (the "calendar_list_msg" argument) with the sign-in, rob, claim and
 * close buttons.
 */
public class SignInDialog extends DialogFragment implements View.OnClickListener {

    /**
     * refreshCache receives the calendar JSON from a successful sign-in, so the host can store it
     * and pass it back as the argument next time.
     */
    public interface PriorityListener {
        void takeRob();

        void takeReward();

        void takeClose();

        void refreshCache(String signInCalendarListMsg);
    }

    /**
     * Entry i of the list is labelled WEEK[i % 7], so an eighth entry would start the labels
     * again.
     */
    private static final String[] WEEK = {"一", "二", "三", "四", "五", "六", "日"};

    private PriorityListener listener;
    private LinearLayout daysView;
    private Button signInButton;

    public void setListener(PriorityListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_sign_in);
        daysView = (LinearLayout) dialog.findViewById(R.id.layout_sign_in_days);
        signInButton = (Button) dialog.findViewById(R.id.btn_sign_in);
        for (int id : new int[]{R.id.btn_sign_in, R.id.btn_sign_in_rob, R.id.btn_sign_in_reward, R.id.btn_sign_in_close}) {
            dialog.findViewById(id).setOnClickListener(this);
        }
        // The argument must be present; a string that is not valid JSON is only logged.
        showCalendar(getArguments().getString("calendar_list_msg"));
        return dialog;
    }

    /**
     * Expects {"today", "today_signed", "list": [{"date", "signed"}]}. If list entry 2 has the
     * same date as "today" and "signed" 1, its cell reads the today label over the signed label
     * instead of WEEK[2]. A missing list throws before anything is cleared, so the old cells stay.
     */
    private void showCalendar(String calendarMsg) {
        try {
            JSONObject calendar = new JSONObject(calendarMsg);
            JSONArray days = calendar.getJSONArray("list");
            // Clearing first lets the same dialog be redrawn after a sign-in without cells piling
            // up.
            daysView.removeAllViews();
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                TextView dayView = new TextView(getActivity());
                boolean today = day.optString("date").equals(calendar.optString("today"));
                dayView.setText((today ? "今天" : WEEK[i % 7]) + "\n" + (day.optInt("signed") == 1 ? "已签" : "未签"));
                // Width 0 with weight 1 gives every day an equal share of the row.
                daysView.addView(dayView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            boolean signed = calendar.optInt("today_signed") == 1;
            // Only today_signed == 1 disables the button; any other value, or a missing key,
            // leaves it enabled.
            signInButton.setEnabled(!signed);
            signInButton.setText(signed ? "今日已签到" : "签到");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void signIn() {
        // Disabled at once so a second tap cannot send a second request. A failure enables it
        // again; a success lets showCalendar set it from today_signed.
        signInButton.setEnabled(false);
        AppAsyncHttpHelper.httpsPost("/app/user/female_sign_in.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object content) {
                // AppAsyncHttpHelper always delivers a JSONObject, either the server's answer or
                // one holding only desc, so the cast holds on both paths.
                JSONObject json = (JSONObject) content;
                JSONObject data = json.optJSONObject("data");
                if (success && json.optInt("code") == 200 && data != null && data.optJSONObject("msg") != null) {
                    String calendarMsg = data.optJSONObject("msg").toString();
                    // The dialog may already be closed when the answer arrives. Its views are then
                    // left alone, but the listener still gets the new calendar.
                    if (getDialog() != null) {
                        showCalendar(calendarMsg);
                    }
                    listener.refreshCache(calendarMsg);
                } else {
                    if (getDialog() != null) {
                        signInButton.setEnabled(true);
                    }
                    // The application context keeps the toast working after the dialog is gone.
                    // The server's desc is used when present, otherwise the default failure text.
                    ApplicationUtil.showToast(LokApp.getInstance(), json.optString("desc", "签到失败"));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_in:
                signIn();
                break;
            case R.id.btn_sign_in_rob:
                listener.takeRob();
                break;
            case R.id.btn_sign_in_reward:
                listener.takeReward();
                break;
            case R.id.btn_sign_in_close:
                // Dismissed first, so the host's takeClose runs with the dialog already closed.
                dismiss();
                listener.takeClose();
                break;
        }
    }
}
