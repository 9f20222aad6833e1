/*
 * Shows a dialog for a timed phone-credit grab round, built from a JSON message passed in the
 * "rob_msg" argument. Status 0 means a round is running: the value is the remaining amount, and
 * pressing the ripple sends a grab request. Any other status means the value is seconds until the
 * next round, counted down once a second by a Handler. Grab responses either update the amount or
 * are parsed again as a new round state. The `dismissed` flag, set on close or destroy, stops
 * further countdown ticks.
 */
package com.cydero.seeklove2;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;
import com.cydero.seeklove2.util.ApplicationUtil;
import com.cydero.seeklove2.widget.RippleView;
import com.cydero.seeklove2.widget.SingleThemeDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FlashSaleDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Non-null only while a countdown is ticking; `startCountdown` will not start a second one
     * until this is null.
     */
    private Handler countdownHandler;

    private RippleView ripple;

    private TextView titleView, subtitleView;
    private TextView countdownView;
    private TextView ruleView;

    private TextView toastView;
    private boolean dismissed = false;
    /**
     * Holds the remaining amount when the round is running, or the seconds left before the next
     * round otherwise.
     */
    private long remainingValue;
    private AsyncHttpHelper.RequestParams requestParams;
    /**
     * Blocks further presses until the current grab request has answered.
     */
    private boolean requesting = false;

    private View.OnClickListener closeListener;

    public void setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.activity_flash_sale, container, false);
        bindViews(view);

        return view;
    }

    private void bindViews(View view) {
        View closeView = view.findViewById(R.id.img_close);
        closeView.setOnClickListener(this);
        ripple = (RippleView) view.findViewById(R.id.rip);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
        countdownView = (TextView) view.findViewById(R.id.tv_desc);
        ruleView = (TextView) view.findViewById(R.id.tv_rule);
        toastView = (TextView) view.findViewById(R.id.tv_toast);

        String message = getArguments().getString("rob_msg");
        // Created once per view, filled with the round's phase id, and reused for every grab
        // request.
        requestParams = new AsyncHttpHelper.RequestParams();

        parseRobMessage(message);
    }

    private void parseRobMessage(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            // A missing status defaults to 1, so the dialog shows the waiting countdown; a missing
            // value becomes 0.
            int status = obj.optInt("status", 1);
            String content = obj.optString("content");
            remainingValue = obj.optLong("value");

            requestParams.put("phase_id", obj.optString("phase_id"));

            if (status == 0) {
                titleView.setText("抢话费进行中");
                subtitleView.setText("剩余话费");
                countdownView.setText("" + remainingValue);
                ripple.enablePress(true);
            } else {
                titleView.setText("上一轮已抢完");
                subtitleView.setText("距下轮抢话费");
                countdownView.setText(formatCountdown(remainingValue));
                ripple.enablePress(false);
                startCountdown();
            }
            ruleView.setText(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set after the try block, so pressing still sends requests even if the message failed to
        // parse. Whether a press is accepted depends on `enablePress`.
        ripple.setOnPressListener(new RippleView.OnPressListener() {
            @Override
            public void onClick() {
                requestRob();
            }
        });
    }

    private void requestRob() {
        if (requesting) {
            return;
        }

        requesting = true;
        // Hides the previous result text so only the answer to this press is shown.
        toastView.setVisibility(View.INVISIBLE);
        AppAsyncHttpHelper.httpsGet("/app/user/female_fare_rob.php", requestParams, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object obj) {
                handleRobResponse(success, (JSONObject) obj);
            }

            public void handleRobResponse(boolean success, JSONObject obj) {
                // Cleared before the `isAdded` check so the flag is reset even when the dialog is
                // gone.
                requesting = false;
                // The dialog was closed before the answer came: nothing is left to show it in.
                if (!isAdded()) {
                    return;
                }
                if (success && obj.optInt("code") == 200 && obj.optJSONObject("data") != null) {
                    JSONObject msg = obj.optJSONObject("data").optJSONObject("msg");
                    int result = obj.optJSONObject("data").optInt("result", 0);
                    if (msg != null) {
                        // A result of 1 additionally pops a separate dialog with the description,
                        // independent of the status handling below.
                        if (result == 1) {
                            String desc = msg.optString("desc");
                            SingleThemeDialog dialog = new SingleThemeDialog(getContext());
                            dialog.setMsg(desc);
                            dialog.show();
                        }

                        if (msg.optInt("status") == 0) {
                            long amount = msg.optLong("value");
                            String toast = msg.optString("desc");
                            toastView.setText(toast);
                            toastView.setVisibility(View.VISIBLE);
                            countdownView.setText("" + amount);
                        } else {
                            // A non-zero status means the round is over, so the message is treated
                            // as fresh round state, which starts the countdown.
                            parseRobMessage(msg.toString());
                        }
                        return;
                    }
                }
                // Reached on failure, on a non-200 code, or when data or msg is absent.
                ApplicationUtil.showToast(getContext(), obj.optString("desc"));
            }
        });
    }

    private void startCountdown() {
        if (countdownHandler == null) {
            countdownHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (!dismissed) {
                        // Decrements before checking, so a value of 2 shows "00 : 00 : 01" after
                        // one second and zeros after the next.
                        remainingValue--;
                        if (remainingValue > 0) {
                            countdownView.setText(formatCountdown(remainingValue));
                            sendEmptyMessageDelayed(1, 1000);
                        } else {
                            countdownView.setText("00 : 00 : 00");
                            // Nulling the handler lets a later `startCountdown` begin a new
                            // countdown.
                            countdownHandler = null;
                        }
                    } else {
                        countdownHandler = null;
                    }
                }
            };
            countdownHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    private String formatCountdown(long remainingValue) {
        StringBuilder countdown = new StringBuilder();
        // For example, 3725 seconds gives hour 1, minute (3725 - 3600) / 60 = 2, second 5, printed
        // as "01 : 02 : 05". Hours of 100 or more print with more digits.
        long hour = remainingValue / 3600;
        long minute = (remainingValue - hour * 3600) / 60;
        long second = remainingValue - hour * 3600 - minute * 60;
        if (hour < 10) {
            countdown.append("0");
        }
        countdown.append(hour);
        countdown.append(" : ");
        if (minute < 10) {
            countdown.append("0");
        }
        countdown.append(minute);
        countdown.append(" : ");
        if (second < 10) {
            countdown.append("0");
        }
        countdown.append(second);

        return countdown.toString();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back and outside touches no longer close the dialog, leaving the close icon as the way
        // out.
        setCancelable(false);

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The width is 85% of the screen; a 1080-pixel display gives 918 pixels, with height
            // following the content.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close:
                dismiss();
                // Called after dismissing, with the close icon as the view.
                if (closeListener != null) {
                    closeListener.onClick(v);
                }
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stops any pending countdown tick; the next tick sees the flag and clears the handler.
        dismissed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also closed when the host goes away without the close button.
        dismissed = true;
    }
}
