/*
 * Shows the splash layout, waits 2000 ms, then asks the server for the session of the stored user
 * id. Session handling first applies the returned info_config and then routes on login.result. 0
 * and 2 go to NavActivity, 1 goes to MainActivity, 4 to RegisterPerfectInformationActivity and 5
 * to MobileVerifyActivity. Results 1 and 4 save the user on a background executor before jumping,
 * and result 5 saves it on the callback's thread. The shared handler lets onDestroy cancel the
 * pending delayed request.
 */
package com.cydero.seeklove2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cj.lib.app.util.AppLog;
import com.cj.xinhai.show.pay.util.UmengUtil;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;
import com.cydero.seeklove2.util.ApplicationUtil;

import org.json.JSONObject;

/**
 * 闪屏页
 */
public class SplashActivity extends BaseActivity{

    /**
     * A single instance is needed so onDestroy can clear exactly the callbacks posted by
     * scheduleSessionCheck.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        pageName = "闪屏页";
        scheduleSessionCheck();
    }

    private void scheduleSessionCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestSession();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash closed within the delay sends no request and opens nothing.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The user id is sent as a string under "uid"; the parameters and raw response are written to
     * the debug log.
     */
    private void requestSession(){
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        AppLog.d("****", "getUserInfo.params: " + params.toString());
        AppAsyncHttpHelper.httpsGet("/app/user/session.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object content) {
                onSessionResponse(success, (JSONObject)content);
            }

            public void onSessionResponse(boolean success, JSONObject content){
                AppLog.d("****", "getUserInfo.onHttpListener: " + content.toString());
                processSession(success, content);
            }
        });        
    }

    /**
     * A network failure or non-200 code shows a toast and leaves the splash open with no
     * navigation.
     */
    private void processSession(boolean success, JSONObject content) {
        if (!success) {
            ApplicationUtil.showToast(SplashActivity.this, "网络连接不可用");
        } else {
            if (content.optInt("code") != 200) {
                ApplicationUtil.showToast(SplashActivity.this, content.optString("desc", "服务器君开小差啦"));
            } else {
                try{
                    // getJSONObject throws if "data", "login" or "info_config" is missing; the
                    // catch below then swallows it, so the splash stays up without navigating.
                    JSONObject data = content.getJSONObject("data");
                    JSONObject jsonLogin = data.getJSONObject("login");
                    JSONObject jsonInfoConfig = data.getJSONObject("info_config");
                    // Config is applied before routing and for every result value, including
                    // values that open no screen.
                    LokApp.getInstance().getUserConfigManager().parseConfig(jsonInfoConfig);
                    int result = jsonLogin.optInt("result");
                    // Results 0 and 2 both go to NavActivity. Any value not listed here, such as
                    // 3, opens nothing but still removes the splash below.
                    if (0 == result) {
                        openNavActivity();
                    } else if (1 == result) {
                        saveUserAndJump(jsonLogin, MainActivity.class, true);
                    } else if (2 == result) {
                        openNavActivity();
                    } else if (4 == result) {
                        saveUserAndJump(jsonLogin, RegisterPerfectInformationActivity.class, false);
                    } else if (5 == result) {
                        AppUser.getInstance().parseUser(jsonLogin);
                        AppUser.getInstance().saveUser();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("login", true);
                        ApplicationUtil.jumpToActivity(SplashActivity.this, MobileVerifyActivity.class, bundle);
                    }
                    // Runs after every successfully parsed response, whether or not a jump
                    // happened.
                    LokApp.getInstance().removeActivity(SplashActivity.this);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records the uninitialised-splash event, then jumps with no transition animation.
     */
    private void openNavActivity() {
        UmengUtil.onEventTimes(LokApp.getInstance(), "SplashActivity_init", "未注册时闪屏页初始化");
        ApplicationUtil.jumpToActivity(this, NavActivity.class, null);
        overridePendingTransition(0, 0);
    }

    /**
     * Parsing, saving, setLogin(true) and the jump all run on ApplicationUtil.executorService, so
     * the jump happens only after the user is saved. When updateGPS is true, the
     * "bundleFromMembershipActivity" parcelable is forwarded if the launching intent carries it;
     * otherwise a null bundle is passed.
     */
    private void saveUserAndJump(final JSONObject jsonLogin, final Class<? extends Activity> cls, final boolean updateGPS) {
        ApplicationUtil.executorService.execute(new Runnable() {
            @Override
            public void run() {
                AppUser.getInstance().parseUser(jsonLogin);
                AppUser.getInstance().saveUser();
                AppUser.getInstance().setLogin(true);
                if(updateGPS){
                    Bundle bundle = new Bundle();
                    if(getIntent().hasExtra("bundleFromMembershipActivity")){
                        bundle.putParcelable("bundleFromMembershipActivity", getIntent().getParcelableExtra("bundleFromMembershipActivity"));
                    }
                    ApplicationUtil.jumpToActivity(SplashActivity.this, cls, bundle);
                }else{
                    ApplicationUtil.jumpToActivity(SplashActivity.this, cls, null);
                }
            }
        });
    }
}
