/*
 * Shows one user by the "USER_ID" string extra and lets the visitor greet that user once. A
 * greeting sends the id through LokApp and sets a result with "ID" and "HI_FLAG" for the screen
 * that opened this one. The back button finishes the screen through LokApp.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydero.seeklove2.application.LokApp;

import java.util.Collections;

/** One user of the nearby list, with a say-hi button that is off once the user is greeted. */
public class UserDetailsActivity extends BaseActivity implements View.OnClickListener {

    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
        pageName = "用户详情";
        // Must hold an integer string, because a greeting parses it with Integer.valueOf.
        userId = getIntent().getStringExtra("USER_ID");
        ((TextView) findViewById(R.id.header_tv_title)).setText("用户详情");
        ((TextView) findViewById(R.id.tv_user_details)).setText("用户ID：" + userId);
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        View sayHi = findViewById(R.id.btn_say_hi);
        // HI_FLAG true means the user was already greeted, so the button starts disabled.
        sayHi.setEnabled(!getIntent().getBooleanExtra("HI_FLAG", false));
        sayHi.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_say_hi) {
            LokApp.getInstance().onekeySayHello(Collections.singletonList(Integer.valueOf(userId)));
            v.setEnabled(false);
            Intent result = new Intent();
            result.putExtra("ID", userId);
            result.putExtra("HI_FLAG", true);
            // The result is only set here; the caller receives it when the screen finishes, for
            // example from the back button.
            setResult(RESULT_OK, result);
        } else {
            // The back button is the only other view with this listener.
            LokApp.getInstance().removeActivity(this);
        }
    }
}
