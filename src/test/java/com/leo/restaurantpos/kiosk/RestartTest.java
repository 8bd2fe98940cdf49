/*
 * Robolectric tests of the kiosk's self-restart calls, made through KioskBridge.call with JSON
 * arguments while advance moves simulated time forward. A restartApp request hands over to
 * KioskRestartActivity, which relaunches MainActivity and finishes. Repeat requests are refused by
 * a minimum gap or a per-window limit unless forced. getRestartInfo filters, caps and windows the
 * stored history.
 */
package com.leo.restaurantpos.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    @Test
    public void restartAppHandsOverToRestartActivityWhichRelaunchesMain() {
        KioskBridge kiosk = KioskBridge.start();
        JSONObject restart = kiosk.call("restartApp", "{'reason':'watchdog','delayMs':50}");
        assertTrue(restart.optBoolean("restarting"));
        assertEquals(1, restart.optJSONArray("history").length());
        // delayMs 50 defers the handover, so nothing ends at once.
        assertFalse(kiosk.activity.isFinishing());

        kiosk.advance(Duration.ofMillis(250));
        Intent handover = shadowOf(kiosk.activity).getNextStartedActivity();
        assertEquals(KioskRestartActivity.class.getName(), handover.getComponent().getClassName());
        // The default of -2 makes a missing extra fail the check instead of matching a real pid.
        assertEquals(restart.optInt("pid"), handover.getIntExtra("mainPid", -2));
        assertEquals("watchdog", handover.getStringExtra("reason"));

        // Robolectric only records the started intent, so the restarter is built from it by hand.
        KioskRestartActivity restarter = Robolectric.buildActivity(KioskRestartActivity.class, handover).setup().get();
        kiosk.advance(Duration.ofSeconds(4));
        Intent relaunch = shadowOf(restarter).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(restarter.isFinishing());

        JSONObject info = kiosk.call("getRestartInfo", "{}");
        assertEquals("watchdog", info.optString("lastReason"));
        // This request was not forced, so lastManual is false; the forced request in the next test
        // sets it to true.
        assertFalse(info.optBoolean("lastManual"));
    }

    @Test
    public void rateLimitsRefuseUnlessForced() {
        KioskBridge kiosk = KioskBridge.start();
        assertTrue(kiosk.call("restartApp", "{'reason':'a'}").optBoolean("restarting"));
        kiosk.advance(Duration.ofSeconds(30));
        // The first restart was 30 s ago, which is inside a 60 s minimum gap.
        JSONObject tooSoon = kiosk.call("restartApp", "{'reason':'b','minGapMs':60000}");
        assertFalse(tooSoon.optBoolean("restarting"));
        assertEquals("min_gap", tooSoon.optString("refused"));
        // One restart per hour is allowed, and it is already used.
        JSONObject tooMany = kiosk.call("restartApp", "{'reason':'c','maxPerWindow':1,'windowMs':3600000}");
        assertEquals("limit", tooMany.optString("refused"));
        JSONObject forced = kiosk.call("restartApp", "{'reason':'d','minGapMs':60000,'maxPerWindow':1,'force':true}");
        assertTrue(forced.optBoolean("restarting"));
        // force passes both checks, and the two refused calls left no history entry.
        assertEquals(2, forced.optJSONArray("history").length());
        assertTrue(kiosk.call("getRestartInfo", "{}").optBoolean("lastManual"));
    }

    @Test
    public void historyDropsBadFutureAndOldEntriesAndKeepsTheNewestTwenty() {
        KioskBridge kiosk = KioskBridge.start();
        // The plugin's clock, as the history of a first restart shows it; under test it starts near 0.
        kiosk.advance(Duration.ofMinutes(1));
        // A minute in, the oldest test stamp, now - 25000, is still positive, so only -5 is
        // dropped as negative.
        long now = kiosk.call("restartApp", "{}").optJSONArray("history").optLong(0);
        // abc, -5 and a stamp a minute ahead are each dropped.
        StringBuilder raw = new StringBuilder("abc,-5," + (now + 60_000));
        for (int i = 25; i >= 1; i--) {
            raw.append(',').append(now - i * 1_000L);
        }
        // This replaces the stored history, so the restart just made is gone too.
        kiosk.activity.getSharedPreferences("kiosk_self_restart", Context.MODE_PRIVATE)
                .edit().putString("history", raw.toString()).commit();

        JSONArray all = kiosk.call("getRestartInfo", "{}").optJSONArray("history");
        assertEquals(20, all.length());
        // Of the 25 valid stamps, the newest 20 stay, oldest first: now-20000 to now-1000.
        assertEquals(now - 20_000L, all.optLong(0));
        assertEquals(now - 1_000L, all.optLong(19));
        JSONArray recent = kiosk.call("getRestartInfo", "{'windowMs':3500}").optJSONArray("history");
        // Only stamps within 3.5 s stay: now-1000, now-2000 and now-3000.
        assertEquals(3, recent.length());
    }
}
