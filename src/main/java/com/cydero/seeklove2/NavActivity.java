/*
 * Shows only a header whose title joins a welcome text with the app_name string.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.widget.TextView;

/** The welcome screen of an unregistered user; its registration flow is not in this code. */
public class NavActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_header);
        pageName = "引导页";
        ((TextView) findViewById(R.id.header_tv_title)).setText("欢迎来到" + getString(R.string.app_name));
    }
}
