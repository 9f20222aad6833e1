/*
 * Verifies the user's phone number in two server steps: the send button posts the number to
 * request an SMS code, and the OK button posts the number with the entered code. Each request
 * shows a loading dialog that its result handler dismisses first, then the handler branches on the
 * network flag, the response "code" and "data.result". The codeSent flag links the steps, so a
 * code can only be submitted after a send has succeeded. A successful verification stores the
 * returned user data and shows a dialog whose button ends the screen through finishWithAction,
 * which also serves the back paths.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cj.xinhai.show.pay.util.UmengUtil;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;
import com.cydero.seeklove2.util.ApplicationUtil;
import com.cydero.seeklove2.widget.SingleThemeDialog;
import com.cydero.seeklove2.widget.TimerButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileVerifyActivity  extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private ImageButton backButton;
    private EditText phoneInput;
    private EditText codeInput;
    private TimerButton sendCodeButton;
    private Button okButton;
    /**
     * Set to true only after a send succeeds and never cleared afterwards, so after one successful
     * send, later submits are allowed even if the phone field has been edited.
     */
    private boolean codeSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verify);
        pageName = "手机认证页";
        codeSent = false;
        // Views must be bound before setListeners, which would otherwise call setOnClickListener
        // on null fields.
        bindViews();
        setListeners();
        setupVipLayouts();
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        phoneInput = (EditText) findViewById(R.id.edt_mobile_verify_num);
        codeInput = (EditText) findViewById(R.id.edt_mobile_verify_code);
        sendCodeButton = (TimerButton) findViewById(R.id.btn_mobile_verify_begin);
        okButton = (Button) findViewById(R.id.btn_mobile_verify_ok);
        titleView.setText("手机验证");
    }



    /**
     * 设置绑定手机相关布局
     */
    private void setupVipLayouts() {
        // The three extra layouts and their texts are shown only when the current user's getSex()
        // returns 2; for any other value they stay as the layout defines them.
        if (AppUser.getInstance().getUser().getSex() == 2) {
            findViewById(R.id.layout_1).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_2).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_3).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_1)).setText("活动期间绑定手机");
            ((TextView) findViewById(R.id.tv_2)).setText("立马领取vip特权");
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        // The number is checked locally first, so an invalid number shows a toast without starting
        // a request or a loading dialog.
        if (isPhoneValid()) {
            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
            params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
            params.put("phone", phoneInput.getText().toString().trim());
            params.put("type", "1");
            // The dialog shown here is closed through ApplicationUtil.dismissLoadingDialog in
            // handleSendCodeResult, on every path of that handler.
            ApplicationUtil.createLoadingDialog(this).show();
            AppAsyncHttpHelper.httpsPost("/app/user/send_sms.php", params,
                    new AsyncHttpHelper.OnHttpListener() {
                        @Override
                        public void onHttpListener(boolean result, Object data) {
                            // The response is cast straight to JSONObject and handled as such on
                            // every branch, including network failure.
                            handleResult(result, (JSONObject) data);
                        }

                        public void handleResult(boolean result, JSONObject responseObject) {
                            handleSendCodeResult(result, responseObject);
                        }
                    });
        } else {
            ApplicationUtil.showToast(this, "请输入正确的手机号码!");
        }
    }

    /**
     * 获取验证码结果
     */
    private void handleSendCodeResult(boolean result, JSONObject responseObject) {
        // Dismissing before branching keeps the dialog from staying open on any outcome, including
        // the JSONException path.
        ApplicationUtil.dismissLoadingDialog();
        if (result) {
            // A missing "code" reads as -1, which takes the same toast path as any non-200 status.
            if (responseObject.optInt("code", -1) == 200) {
                try {
                    // getJSONObject and getInt throw when "data" or "result" is absent; the catch
                    // only logs, so the user sees no message and codeSent stays unchanged.
                    JSONObject resultObject = responseObject.getJSONObject("data");
                    if (resultObject.getInt("result") == 1) {// 成功
                        ApplicationUtil.hideKeyboard(this, sendCodeButton.getWindowToken());
                        // 开始倒计时
                        sendCodeButton.startCountDown();
                        // Set only after the countdown starts, which is what unlocks
                        // submitVerifyCode.
                        codeSent = true;
                    } else {
                        ApplicationUtil.showToast(this, responseObject.optString("desc", "服务器异常"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ApplicationUtil.showToast(this, responseObject.optString("desc", "服务器异常"));
            }
        } else {
            ApplicationUtil.showToast(this, "网络异常");
        }
    }

    /**
     * 提交验证码
     */
    private void submitVerifyCode() {
        if (codeSent) {
            String code = codeInput.getText().toString().trim();
            // Codes shorter than six characters after trimming are rejected, for example "12345";
            // "123456" or anything longer is sent as is.
            if (!TextUtils.isEmpty(code) && code.length() >= 6) {
                ApplicationUtil.createLoadingDialog(this).show();
                AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
                params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
                params.put("phone", phoneInput.getText().toString().trim());
                params.put("authcode", code);
                // The phone sent here is read from the field again at submit time, not from the
                // value used when the code was requested.
                AppAsyncHttpHelper.httpsPost("/app/user/phone_verify.php", params,
                        new AsyncHttpHelper.OnHttpListener() {
                            @Override
                            public void onHttpListener(boolean result, Object data) {
                                handleResult(result, (JSONObject) data);
                            }

                            public void handleResult(boolean result, JSONObject responseObject) {
                                handleVerifyResult(result, responseObject);
                            }
                        });
            } else {
                ApplicationUtil.showToast(this, "请输入验证码!");
            }
        } else {
            ApplicationUtil.showToast(this, "请输入手机号码!");
        }
    }

    /**
     * 验证结果
     */
    private void handleVerifyResult(boolean result, JSONObject responseObject) {
        ApplicationUtil.dismissLoadingDialog();
        if (result) {
            if (responseObject.optInt("code", -1) == 200) {
                try {
                    JSONObject resultObject = responseObject.getJSONObject("data");
                    // Unlike the send handler, a missing "result" defaults to -1 and ends in the
                    // failure toast instead of throwing.
                    if (resultObject.optInt("result", -1) == 1) {
                        // 保存用户信息
                        AppUser.getInstance().parseUser(resultObject);
                        AppUser.getInstance().saveUser();
                        showSuccessDialog();
                    } else {
                        ApplicationUtil.showToast(this, responseObject.optString("desc", "验证失败"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ApplicationUtil.showToast(this, responseObject.optString("desc", "服务器异常"));
            }
        } else {
            ApplicationUtil.showToast(this, "网络异常");
        }
    }

    private void showSuccessDialog() {
        SingleThemeDialog dialog = new SingleThemeDialog(this);
        dialog.setMsg("您的手机号码验证成功！");
        // The screen is closed only from this dialog's button, passing "exit" so finishWithAction
        // takes its non-back branch.
        dialog.setOnActionClickListener(new SingleThemeDialog.OnActionClickListener() {
            @Override
            public void onActionClick(View v) {
                finishWithAction("exit");
            }
        });
        dialog.show();
    }

    /**
     * 验证手机号码
     */
    private boolean isPhoneValid() {
        String num = phoneInput.getText().toString().trim();
        // Accepts exactly eleven digits starting with 1 on the trimmed text: "13912345678"
        // matches, while "+8613912345678" or a ten-digit number fails.
        Pattern pattern = Pattern.compile("^1\\d{10}$");
        Matcher m = pattern.matcher(num);
        return m.matches();
    }

    private void finishWithAction(String action) {
        // Any action other than "back", such as "exit", takes the success branch below.
        if ("back".equals(action)) {// 返回键或左上角的返回按钮
            // Bundle.getBoolean returns false when the "login" key is absent, so only callers that
            // set it true are sent on to NavActivity instead of receiving a result.
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("login")) {
                LokApp.getInstance().removeActivity(this);
                ApplicationUtil.jumpToActivity(this, NavActivity.class, null);
            } else {
                // The back path reports the phone as not verified.
                Intent result = new Intent();
                result.putExtra("mobile_verify", false);
                // The canceled result carries an explicit false flag so a caller reading
                // "mobile_verify" does not depend on a default.
                setResult(RESULT_CANCELED, result);
                LokApp.getInstance().removeActivity(this);
            }
        } else {//点击了按钮
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("login")) {
                LokApp.getInstance().removeActivity(this);
                ApplicationUtil.jumpToActivity(this, MainActivity.class, null);
            } else {
                // The home refresh runs only when getSex() returns 2, the freshly saved user
                // reports VIP, and a main activity is registered; otherwise only the result is
                // returned.
                if (AppUser.getInstance().getUser().getSex() == 2 && AppUser.getInstance().getUser().isVip()) {
                    if (LokApp.getInstance().getMainActivity() != null) {
                        LokApp.getInstance().getMainActivity().autoRefreshHome();
                    }
                }
                Intent result = new Intent();
                result.putExtra("mobile_verify", true);// 当手机认证的时候，标志是手机认证成功
                setResult(RESULT_OK, result);
                LokApp.getInstance().removeActivity(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks on any other view fall through without effect.
        switch (view.getId()) {
            case R.id.header_img_btn_back:
                finishWithAction("back");
                break;
            case R.id.btn_mobile_verify_begin:
                sendVerifyCode();
                // The analytics event is recorded after each click whether or not the number
                // passed validation or a request was sent.
                UmengUtil.onEventTimes(LokApp.getInstance(), "MobileVerifyActivity_verifycode", "手机验证码");
                break;
            case R.id.btn_mobile_verify_ok:
                submitVerifyCode();
                UmengUtil.onEventTimes(LokApp.getInstance(), "MobileVerifyActivity_verify", "手机验证");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Pressing the system back key follows the same path as the header back button, so it
        // never returns a success result.
        finishWithAction("back");
    }

}
