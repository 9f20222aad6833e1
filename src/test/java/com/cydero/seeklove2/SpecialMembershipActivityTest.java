/*
 * Tests the sign-in and phone-credit screen opened from the home screen's sign-in button, always
 * as uid 1003. The calendar and claim checks follow Backend's sign-in and claim rules. The
 * flash-sale checks, run in a fragment tagged rob that is opened from a dialog, follow Backend's
 * rounds: a pool of 20, each grab taking 1 to 5, and a 600 s pause once the pool is empty.
 */
package com.cydero.seeklove2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SpecialMembershipActivityTest extends AppTestCase {

    /**
     * The label expected on today's calendar cell once signed; the newline splits it over two
     * lines.
     */
    private static final String TODAY_SIGNED = "今天\n已签";

    private static View flashSale(SpecialMembershipActivity screen, String title) throws Exception {
        clickText(dialogWith("抢话费"), "抢话费");
        // Both the fragment and its view must exist, because a fragment is added before its view
        // is created.
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("rob") != null
                && screen.getSupportFragmentManager().findFragmentByTag("rob").getView() != null);
        View view = screen.getSupportFragmentManager().findFragmentByTag("rob").getView();
        assertEquals(title, ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        return view;
    }

    private static void press(View view) {
        // Sends a real press and release at one point 10 ms apart, rather than performClick, so
        // the view's touch handling runs.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void signInThenClaimShowsTip() throws Exception {
        openAs(1003, R.id.btn_main_sign_in);
        View calendar = dialogWith("签到");
        clickText(calendar, "签到");
        // Waits until today's cell shows as signed.
        dialogWith(TODAY_SIGNED);
        assertFalse(find(calendar, "今日已签到").isEnabled());
        clickText(calendar, "领取话费");
        dialogWith("您的请求已接受，话费将在1~2个工作日内到账，请注意查收！详细活动规则请查看“活动相关”");
    }

    @Test
    public void refusedClaimToastsAndCloseFinishes() throws Exception {
        SpecialMembershipActivity screen = openAs(1003, R.id.btn_main_sign_in);
        clickText(dialogWith("领取话费"), "领取话费");
        // female_fare_receive.php checks the bound phone before the sign-in, so this toast also
        // requires uid 1003 to have a phone in the seed data.
        assertEquals("今天还没有签到", toast());
        clickText(dialogWith("关闭"), "关闭");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedLoadToastsAndFinishes() throws Exception {
        launchAs(1003);
        // Stopped after launch, so only the screen's own load fails.
        Backend.stop();
        SpecialMembershipActivity screen = Robolectric.buildActivity(SpecialMembershipActivity.class).setup().get();
        assertEquals("网络连接失败，请检查网络", toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wonGrabShowsItsDescAndTheCreditLeft() throws Exception {
        SpecialMembershipActivity screen = openAs(1003, R.id.btn_main_sign_in);
        View sale = flashSale(screen, "抢话费进行中");
        // 20 is the full pool of a fresh round.
        assertEquals("20", ((TextView) sale.findViewById(R.id.tv_desc)).getText().toString());
        press(sale.findViewById(R.id.tv_flash));
        View won = dialogWith("确定");
        String left = ((TextView) sale.findViewById(R.id.tv_desc)).getText().toString();
        // The amount is read from the drop in the pool: if it reads 17, the amount is 3, which
        // must lie between 1 and 5 because Backend draws 1 + nextInt(5).
        int amount = 20 - Integer.parseInt(left);
        assertTrue(find(won, "恭喜您抢到" + amount + "元话费") != null && amount >= 1 && amount <= 5);
        assertEquals(View.VISIBLE, sale.findViewById(R.id.tv_toast).getVisibility());
    }

    @Test
    public void roundOverCountsDownAndTurnsThePressOff() throws Exception {
        SpecialMembershipActivity screen = openAs(1003, R.id.btn_main_sign_in);
        // Takes everything left in the open round, which starts the 600 s pause.
        Backend.emptyFarePool();
        View sale = flashSale(screen, "上一轮已抢完");
        TextView countdown = (TextView) sale.findViewById(R.id.tv_desc);
        // Just under 600 s remain, so the minutes read 10 or 09 depending on timing: 600 s shows
        // 00 : 10 : 00, and 599 s shows 00 : 09 : 59.
        assertTrue(countdown.getText().toString().matches("00 : (09|10) : \\d\\d"));
        String before = countdown.getText().toString();
        // Two seconds of looper time must change the displayed countdown.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(before.equals(countdown.getText().toString()));
        assertFalse(sale.findViewById(R.id.tv_flash).isEnabled());
        sale.findViewById(R.id.img_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closedSaleIgnoresALateAnswer() throws Exception {
        SpecialMembershipActivity screen = openAs(1003, R.id.btn_main_sign_in);
        View sale = flashSale(screen, "抢话费进行中");
        press(sale.findViewById(R.id.tv_flash));
        sale.findViewById(R.id.img_close).performClick();
        // About one second of real and looper time lets the grab's reply arrive after the fragment
        // has closed; the test passes if nothing throws.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }
}
