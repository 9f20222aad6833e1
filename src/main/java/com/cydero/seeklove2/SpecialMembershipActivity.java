/*
 * Shows a loading spinner, fetches the sign-in calendar and hands it to a SignInDialog that cannot
 * be cancelled. The dialog's listener drives the rest of the flow: one action loads a flash-sale
 * offer, one claims a fare reward and one closes the screen. signInDialog and loadingImage are
 * shared across these callbacks. Every failure while loading the calendar ends in
 * hideLoadingAndFinish, so the activity never sits on the spinner without content. Fare and
 * flash-sale failures only show a toast and leave the sign-in dialog open.
 */
package com.cydero.seeklove2;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;
import com.cydero.seeklove2.util.ApplicationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialMembershipActivity extends BaseActivity{

    /**
     * Kept as a field so the flash-sale callback can dismiss it once the flash-sale dialog is on
     * screen.
     */
    private SignInDialog signInDialog;
    /**
     * Spins from onCreate until the calendar arrives or loading fails; hideLoading both stops the
     * animation and removes the view.
     */
    private ImageView loadingImage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_membership);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.dialog_loading);
        loadingImage = (ImageView) findViewById(R.id.img_loading);
        loadingImage.startAnimation(animation);
        // Takes no parameters; the callback casts content to JSONObject, so the helper is expected
        // to deliver a JSONObject on both success and failure.
        AppAsyncHttpHelper.httpsGet("/app/user/female_sign_in_list.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object content) {
                onSignInListLoaded(success, (JSONObject) content);
            }

            public void onSignInListLoaded(boolean success, JSONObject content) {
                ApplicationUtil.dismissLoadingDialog();
                try{
                    if(success){
                        // Uses getInt and getJSONObject rather than opt variants, so a missing
                        // "code", "data" or "msg" key throws JSONException and lands in the catch
                        // below.
                        if(content.getInt("code") == 200){
                            JSONObject data = content.getJSONObject("data");
                            if(data != null){
                                // The "msg" object is serialized back to a string because Bundle
                                // arguments cannot hold a JSONObject; SignInDialog receives it
                                // under "calendar_list_msg".
                                String signInCalendarListMsg = data.getJSONObject("msg").toString();
                                showSignInDialog(signInCalendarListMsg);
                            }else{
                                ApplicationUtil.showToast(SpecialMembershipActivity.this, "获取签到日历失败");
                                hideLoadingAndFinish();
                            }
                        }else{
                            ApplicationUtil.showToast(SpecialMembershipActivity.this, content.getString("desc"));
                            hideLoadingAndFinish();
                        }
                    }else{
                        ApplicationUtil.showToast(SpecialMembershipActivity.this, content.getString("desc")); //网络不通畅 或者url不正确
                        hideLoadingAndFinish();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    hideLoadingAndFinish();
                }
            }
        });
    }

    /**
     * Hides the spinner before showing the dialog, because from here on the dialog is the only
     * content the user interacts with.
     */
    private void showSignInDialog(String signInCalendarListMsg) {
        hideLoading();
        signInDialog = new SignInDialog();
        Bundle args = new Bundle();
        args.putString("calendar_list_msg", signInCalendarListMsg);
        signInDialog.setArguments(args);
        signInDialog.setListener(new SignInDialog.PriorityListener() {

            @Override
            public void takeRob() {
                showFlashSale();
            }

            @Override
            public void takeReward() {
                receiveFare(true);
            }

            @Override
            public void takeClose() {
                hideLoadingAndFinish();
            }

            @Override
            public void refreshCache(String signInCalendarListMsg) {

            }
        });
        // Back and outside taps cannot dismiss the dialog, so the only way out is takeClose, which
        // finishes the activity.
        signInDialog.setCancelable(false);
        signInDialog.show(getSupportFragmentManager(), "SIGN");
    }

    /**
     * Requests the flash-sale offer with a loading dialog. Only code 200 together with data.result
     * == 1 opens FlashSaleDialog.
     */
    private void showFlashSale(){
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsGet("/app/user/female_fare.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object content) {
                onFareReceived(success, (JSONObject)content);
            }

            public void onFareReceived(boolean success, JSONObject content) {
                ApplicationUtil.dismissLoadingDialog();
                // Any path that does not open the dialog falls through to the toast. That covers
                // network failure, non-200 code, missing data or result other than 1.
                boolean handled = false;
                if(success && content.optInt("code") == 200){
                    JSONObject data = content.optJSONObject("data");
                    if(data != null && data.optInt("result") == 1){
                        JSONObject robMsg = data.optJSONObject("msg");
                        FlashSaleDialog flashSaleDialog = new FlashSaleDialog();
                        Bundle args = new Bundle();
                        args.putString("rob_msg", robMsg.toString());
                        flashSaleDialog.setArguments(args);
                        flashSaleDialog.setCloseListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideLoadingAndFinish();
                            }
                        });
                        // The flash-sale dialog is shown before the sign-in dialog is dismissed.
                        // Closing it finishes the whole activity rather than returning to the
                        // calendar.
                        flashSaleDialog.show(SpecialMembershipActivity.this.getSupportFragmentManager(), "rob");
                        signInDialog.dismiss();
                        handled = true;
                    }
                }
                if(!handled){
                    ApplicationUtil.showToast(SpecialMembershipActivity.this, content.optString("desc"));
                }
            }
        });
    }

    /**
     * Claims the fare using the current user's phone number. On success, showTip decides whether
     * the confirmation dialog replaces its bottom text with getTipMessage; takeReward always
     * passes true.
     */
    private void receiveFare(final boolean showTip) {
        ApplicationUtil.createLoadingDialog(this).show();
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("phone", AppUser.getInstance().getUser().getPhone());
        AppAsyncHttpHelper.httpsGet("/app/user/female_fare_receive.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object content) {
                onFareReceived(success, (JSONObject) content);
            }

            public void onFareReceived(boolean success, JSONObject content) {
                // On network failure no content fields are read and a fixed toast is shown.
                if(!success){
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(SpecialMembershipActivity.this, "网络连接不可用");
                }else{
                    JSONObject data = content.optJSONObject("data");
                    if(content.optInt("code") == 200 && data != null && data.optInt("result") == 1){
                        // The loading dialog stays up for a further 2000 ms after a successful
                        // claim before the tip dialog appears. The Handler is created here, inside
                        // the HTTP callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationUtil.dismissLoadingDialog();
                                showTipDialog(showTip);
                            }
                        }, 2000L);
                    }else{
                        ApplicationUtil.dismissLoadingDialog();
                        // If "desc" is absent, the fallback text gets the numeric code appended. A
                        // response {"code":500} yields the fallback ending in "500"; a missing
                        // code gives 0.
                        ApplicationUtil.showToast(SpecialMembershipActivity.this, content.optString("desc", "未知异常错误" + content.optInt("code")));
                    }
                }
            }
        });
    }

    /**
     * The confirm button only dismisses this dialog; the sign-in dialog underneath stays open.
     * When showTip is false the layout's own text is kept.
     */
    private void showTipDialog(boolean showTip) {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_input_phone_number2);
        if(showTip){
            ((TextView)dialog.findViewById(R.id.tv_single_msg_bottom)).setText(getTipMessage());
        }
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The receipt notice is always included. The rules hint is appended when there is no user
     * config manager or isActivityTips() is false; otherwise the notice is returned alone.
     */
    private String getTipMessage() {
        String tips = "详细活动规则请查看“活动相关”";
        if (LokApp.getInstance().getUserConfigManager() == null
                || !LokApp.getInstance().getUserConfigManager().isActivityTips()) {
            tips = "您的请求已接受，话费将在1~2个工作日内到账，请注意查收！" + tips;
        } else {
            tips = "您的请求已接受，话费将在1~2个工作日内到账，请注意查收！";
        }
        return tips;
    }

    private void hideLoading(){
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.GONE);
    }

    /**
     * Used by every terminal path, including a failed calendar load and closing either dialog.
     */
    private void hideLoadingAndFinish(){
        hideLoading();
        finish();
    }

}
