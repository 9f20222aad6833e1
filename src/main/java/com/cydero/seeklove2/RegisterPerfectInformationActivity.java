/*
 * Shows only a header with the profile-completion title.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.widget.TextView;

/** Profile completion of a registered user; its own flow is not in this code. */
public class RegisterPerfectInformationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_header);
        pageName = "完善资料页";
        ((TextView) findViewById(R.id.header_tv_title)).setText("完善资料");
    }
}
