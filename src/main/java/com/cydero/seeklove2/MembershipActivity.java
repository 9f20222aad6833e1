/*
 * Shows a header titled for VIP, and offers a static helper that opens this screen from any
 * Context.
 */
package com.cydero.seeklove2;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.cydero.seeklove2.util.ApplicationUtil;

/** The VIP screen; buying VIP is billing and is not in this code. */
public class MembershipActivity extends BaseActivity {

    /**
     * The bundle becomes the intent's extras; null means no extras.
     */
    public static void startActivity(Context context, Bundle bundle) {
        ApplicationUtil.jumpToActivity(context, MembershipActivity.class, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_header);
        pageName = "开通会员";
        ((TextView) findViewById(R.id.header_tv_title)).setText("开通VIP");
    }
}
