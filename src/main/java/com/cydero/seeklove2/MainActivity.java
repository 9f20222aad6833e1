/*
 * Home screen. It shows the saved user's nickname, with a marker when vipType is not zero, and
 * opens the other screens from three buttons. While it exists it registers itself with LokApp, so
 * other code can call autoRefreshHome to rebuild it from AppUser.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.User;
import com.cydero.seeklove2.util.ApplicationUtil;
import com.cydero.seeklove2.widget.RobDialog;

/** The home of a logged-in user: the saved user and an entry to each screen. */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pageName = "首页";
        // Registered before the user is read. onDestroy undoes this only if the registration still
        // points at this instance.
        LokApp.getInstance().setMainActivity(this);
        User user = AppUser.getInstance().getUser();
        ((TextView) findViewById(R.id.header_tv_title)).setText("首页");
        // The home screen has no back button; it is hidden but still takes its space.
        findViewById(R.id.header_img_btn_back).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_main_user)).setText(user.getNickname() + (user.isVip() ? " (VIP)" : ""));
        findViewById(R.id.btn_main_eyeson).setOnClickListener(this);
        findViewById(R.id.btn_main_special).setOnClickListener(this);
        findViewById(R.id.btn_main_sign_in).setOnClickListener(this);
        // The dialog is added only on a fresh create. After recreate or a configuration change the
        // saved state is not null, and the fragment manager restores a dialog that was already
        // showing, so it never appears twice. It is shown for a user with sex 2 and an empty
        // phone.
        if (savedInstanceState == null && user.getSex() == 2 && TextUtils.isEmpty(user.getPhone())) {
            new RobDialog().show(getSupportFragmentManager(), "rob");
        }
    }

    /** Redraws the home from the saved user. */
    public void autoRefreshHome() {
        // recreate runs onCreate again on a new instance, which reads AppUser afresh.
        recreate();
    }

    @Override
    public void onClick(View v) {
        // Each button opens its screen with no extras.
        switch (v.getId()) {
            case R.id.btn_main_eyeson:
                ApplicationUtil.jumpToActivity(this, EyesOnActivity.class, null);
                break;
            case R.id.btn_main_special:
                ApplicationUtil.jumpToActivity(this, SpecialActivity.class, null);
                break;
            case R.id.btn_main_sign_in:
                ApplicationUtil.jumpToActivity(this, SpecialMembershipActivity.class, null);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Checking identity keeps an older instance that is being destroyed from clearing a newer
        // MainActivity that has already registered.
        if (LokApp.getInstance().getMainActivity() == this) {
            LokApp.getInstance().setMainActivity(null);
        }
        super.onDestroy();
    }
}
