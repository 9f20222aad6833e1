/*
 * Fills a ThemeDialog with the certification requirements as its message and a single
 * acknowledgement entry.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;

/** What certification needs; its button closes it. */
public class HelpDialog extends ThemeDialog {

    public HelpDialog(Context context) {
        super(context);
        setMessageTips("实名认证需要：\n1. 上传本人真实头像\n2. 填写真实姓名和手机号码，并输入短信验证码\n3. 选择年收入\n4. 上传银行流水截图和房产证照片\n资料提交后将在1~3个工作日内审核。");
        setItems(new String[]{"我知道了"});
    }
}
