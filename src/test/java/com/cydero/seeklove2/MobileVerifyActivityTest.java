/*
 * Drives the phone verification screen against Backend. A code is requested, read back with
 * Backend.smsCode as if it had arrived by SMS, and then entered. The tests reach the screen from
 * login, from the home screen's rob dialog, and without extras, and also check the toasts for each
 * input error.
 */
package com.cydero.seeklove2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MobileVerifyActivityTest extends AppTestCase {

    private static void sendCode(final Activity screen, String phone) throws Exception {
        ((EditText) screen.findViewById(R.id.edt_mobile_verify_num)).setText(phone);
        screen.findViewById(R.id.btn_mobile_verify_begin).performClick();
        // A disabled send button is taken as the sign that the request went out.
        waitUntil(() -> !screen.findViewById(R.id.btn_mobile_verify_begin).isEnabled());
    }

    private static void verify(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.edt_mobile_verify_code)).setText(code);
        screen.findViewById(R.id.btn_mobile_verify_ok).performClick();
    }

    @Test
    public void loginVerificationLeadsHome() throws Exception {
        Intent intent = launchAs(1006);
        MobileVerifyActivity screen = Robolectric.buildActivity(MobileVerifyActivity.class, intent).setup().get();
        sendCode(screen, "13912345678");
        // Type 1 is the key under which phone_verify.php compares the code and then removes it.
        verify(screen, Backend.smsCode("13912345678", 1));
        clickText(dialogWith("您的手机号码验证成功！"), "确定");
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The phone must now be set both in the app's user and in Backend's record.
        assertEquals("13912345678", AppUser.getInstance().getUser().getPhone());
        assertEquals("13912345678", Backend.user(1006).getString("phone"));
    }

    @Test
    public void robDialogLeadsToVerificationAndRefreshedHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launchAs(1002)).setup().get();
        // The image in the rob dialog, not a labelled button, opens verification.
        dialogWith("绑定手机\n立领VIP").findViewById(R.id.img_rob).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MobileVerifyActivity.class.getName(), intent.getComponent().getClassName());

        MobileVerifyActivity screen = Robolectric.buildActivity(MobileVerifyActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_1).getVisibility());
        sendCode(screen, "13912345678");
        verify(screen, Backend.smsCode("13912345678", 1));
        clickText(dialogWith("您的手机号码验证成功！"), "确定");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("mobile_verify", false));
        // phone_verify.php sets vip_type to 1 only when the user's sex is 2, so this holds only if
        // uid 1002's seed record has that sex.
        assertTrue(AppUser.getInstance().getUser().isVip());
        // Idling lets pending main-looper work run before the home screen is checked.
        ShadowLooper.idleMainLooper();
        assertNotSame(home, app().getMainActivity());
        assertEquals(null, app().getMainActivity().getSupportFragmentManager().findFragmentByTag("rob"));
    }

    @Test
    public void errorsGiveTheirToasts() throws Exception {
        MobileVerifyActivity screen = Robolectric.buildActivity(MobileVerifyActivity.class, launchAs(1006)).setup().get();
        // Verify is pressed before any phone number has been entered.
        verify(screen, "123456");
        assertEquals("请输入手机号码!", toast());
        ((EditText) screen.findViewById(R.id.edt_mobile_verify_num)).setText("2391234567");
        screen.findViewById(R.id.btn_mobile_verify_begin).performClick();
        assertEquals("请输入正确的手机号码!", toast());
        sendCode(screen, "13912345678");
        // Five digits, one fewer than the six that send_sms.php issues.
        verify(screen, "12345");
        assertEquals("请输入验证码!", toast());
        // "111111" is chosen only when the real code is "000000", so the entered code always
        // differs from the stored one.
        verify(screen, "000000".equals(Backend.smsCode("13912345678", 1)) ? "111111" : "000000");
        assertEquals("验证码错误", toast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void backOutsideLoginReportsNoVerification() throws Exception {
        launchAs(1002);
        // Built with no intent, so the login extra that the splash sets is absent.
        MobileVerifyActivity screen = Robolectric.buildActivity(MobileVerifyActivity.class).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The default is true, so the result intent must exist and hold mobile_verify as false.
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("mobile_verify", true));
    }
}
