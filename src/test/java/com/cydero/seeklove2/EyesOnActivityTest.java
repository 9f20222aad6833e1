/*
 * Each test opens the nearby screen through the home screen's eyes-on button, waits until the list
 * has rows, and then checks both the rows' can_say_hi flags and what Backend.greeted reports.
 * Greetings are sent two ways: with the one-key button, and from the details screen, whose result
 * the test hands back to the list screen itself. Position 0 is never read as a user, which is why
 * the loops start at 1.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.seeklove2.bean.NearbyUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EyesOnActivityTest extends AppTestCase {

    private static ListView loadedList(final EyesOnActivity screen) throws Exception {
        // The ListView is taken to be the first child of the pull-to-refresh view.
        final ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.pull_refresh_nearby)).getChildAt(0);
        // More than one item means at least one row beyond position 0.
        waitUntil(() -> list.getAdapter().getCount() > 1);
        return list;
    }

    private static Set<Integer> greetable(ListView list) {
        Set<Integer> ids = new HashSet<>();
        // Ids arrive as strings, hence Integer.valueOf; the set is rebuilt from the adapter on
        // every call.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            NearbyUser user = (NearbyUser) list.getAdapter().getItem(i);
            if (user.getCan_say_hi() == 1) {
                ids.add(Integer.valueOf(user.getId()));
            }
        }
        return ids;
    }

    @Test
    public void listFillsAndOneKeyGreetsAll() throws Exception {
        EyesOnActivity screen = openAs(1004, R.id.btn_main_eyeson);
        ListView list = loadedList(screen);
        Set<Integer> shown = greetable(list);
        // Three greetable rows for uid 1004 depend on the seed data Backend loads.
        assertEquals(3, shown.size());
        screen.findViewById(R.id.btn_one_key_say_hi).performClick();
        // This is asserted with no wait, so the flags must clear as part of the click itself,
        // before any reply arrives.
        assertTrue(greetable(list).isEmpty());
        // The server's record must equal exactly the set that was shown, not a larger set.
        waitUntil(() -> Backend.greeted(1004).equals(shown));
        assertEquals("已打过招呼", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2)).getText());
    }

    @Test
    public void detailsGreetingMarksTheRow() throws Exception {
        EyesOnActivity screen = openAs(1004, R.id.btn_main_eyeson);
        ListView list = loadedList(screen);
        NearbyUser first = (NearbyUser) list.getAdapter().getItem(1);
        // Position 1 is clicked because the helpers treat it as the first user.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(intent.getBooleanExtra("HI_FLAG", true));

        UserDetailsActivity details = Robolectric.buildActivity(UserDetailsActivity.class, intent).setup().get();
        View sayHi = details.findViewById(R.id.btn_say_hi);
        sayHi.performClick();
        assertFalse(sayHi.isEnabled());
        // Robolectric does not deliver the result by itself; receiveResult hands the details
        // screen's result code and intent to the list screen.
        shadowOf(screen).receiveResult(intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals(0, first.getCan_say_hi());
        // Exactly one id, so a greeting from the details screen must not greet anyone else.
        waitUntil(() -> Backend.greeted(1004).equals(Collections.singleton(Integer.valueOf(first.getId()))));
    }

    @Test
    public void nonVipSecondUseSameDayPromptsVip() throws Exception {
        EyesOnActivity screen = openAs(1001, R.id.btn_main_eyeson);
        loadedList(screen);
        screen.findViewById(R.id.btn_one_key_say_hi).performClick();
        // After one use on the same day, uid 1001 must have no one-key greeting left, so the
        // second click should bring up the VIP dialog.
        assertFalse(AppUser.getInstance().canOneKeyNearby());
        screen.findViewById(R.id.btn_one_key_say_hi).performClick();
        clickText(dialogWith("开通VIP服务，无限制使用群打招呼功能！"), "马上开通");
        Intent vip = shadowOf(screen).getNextStartedActivity();
        assertEquals(MembershipActivity.class.getName(), vip.getComponent().getClassName());
        // 0 is only the default for a missing extra, so this requires the extra to be set to 6.
        assertEquals(6, vip.getIntExtra("orderFromType", 0));
    }

    @Test
    public void failedRefreshEndsTheRefresh() throws Exception {
        final ListView list = loadedList(openAs(1004, R.id.btn_main_eyeson));
        // With the server stopped, the refresh request fails to connect.
        Backend.stop();
        // A press at y 10 and a release at y 2000 with no moves in between play a long pull, and
        // the next assertion checks that a refresh started.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 2000, 0));
        assertTrue(find(list, "正在刷新…") != null);
        // waitUntil fails after 10 s if the header never returns to its idle label.
        waitUntil(() -> find(list, "下拉刷新") != null);
    }
}
