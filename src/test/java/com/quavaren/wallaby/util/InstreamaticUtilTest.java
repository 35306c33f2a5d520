/*
 * Checks the played flag InstreamaticUtil reports for each ad outcome: no ad, a ready ad, a failed
 * load, an unusable site id and an ad failing while it plays. Adman.setOutcome picks the event a
 * load ends with; tearDown resets it to NONE so one test's choice never leaks into the next.
 * Queued events arrive only when idle runs the main looper, and each completion appends its flag
 * to _completions.
 */
package com.quavaren.wallaby.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.instreamatic.adman.Adman;
import com.instreamatic.adman.event.AdmanEvent;
import com.quavaren.wallaby.data.InstreamaticSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the voice-ad preroll reports for each outcome of the ad service. */
@RunWith(RobolectricTestRunner.class)
public class InstreamaticUtilTest {
    private final List<Boolean> _completions = new ArrayList<>();
    /**
     * A fresh util per test, built with the application context; every completion is recorded in
     * order.
     */
    private final InstreamaticUtil _util = new InstreamaticUtil(RuntimeEnvironment.getApplication(), true,
            new InstreamaticUtil.InstreamaticListener() {
                @Override
                public void onInstreamaticComplete(boolean played) {
                    _completions.add(played);
                }
            });

    @After
    public void tearDown() {
        // The outcome is static, so it must be reset after each test.
        Adman.setOutcome(AdmanEvent.Type.NONE);
    }

    private static InstreamaticSettings settings(String siteId) throws Exception {
        // Only siteId changes between calls; a value that is not a number is the bad-settings
        // case.
        return new InstreamaticSettings(new JSONObject().put("siteId", siteId).put("playerId", "7").put("adType", "voice"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noAdGoesOnAndEachLoadOutcomeIsUsedOnce() throws Exception {
        _util.setSettings(settings("12"));
        // asked before the load ends: answered when NONE arrives
        _util.playAd();
        assertEquals(0, _completions.size());
        idle();
        assertEquals(List.of(true), _completions);
        // the next load (preloaded after NONE) answers the next ask
        idle();
        _util.playAd();
        assertEquals(List.of(true, true), _completions);
    }

    @Test
    public void readyAdPlaysFailedAndBadSettingsReportNotPlayed() throws Exception {
        Adman.setOutcome(AdmanEvent.Type.READY);
        _util.setSettings(settings("12"));
        idle();
        _util.playAd();
        assertEquals(0, _completions.size());
        // The ready ad plays through when the looper runs and reports true.
        idle();
        assertEquals(List.of(true), _completions);

        Adman.setOutcome(AdmanEvent.Type.FAILED);
        // New settings start a new load that ends FAILED, so the next ask is answered false at
        // once.
        _util.setSettings(settings("13"));
        idle();
        _util.playAd();
        assertEquals(List.of(true, false), _completions);

        // a site id that is no number leaves no ad service at all
        _util.setSettings(settings("abc"));
        _util.playAd();
        assertEquals(List.of(true, false, false), _completions);
        _util.onDestroy();
    }

    @Test
    public void adFailingWhilePlayingReportsNotPlayedAndLoadsTheNext() throws Exception {
        Adman.setOutcome(AdmanEvent.Type.READY);
        _util.setSettings(settings("12"));
        idle();
        // as the ad service tells it: the ready ad starts, then breaks off
        _util.onAdmanEvent(new AdmanEvent(AdmanEvent.Type.STARTED));
        _util.onAdmanEvent(new AdmanEvent(AdmanEvent.Type.FAILED));
        assertEquals(List.of(false), _completions);
        idle();
        _util.playAd();
        // The next load, still set to READY, plays and reports true.
        idle();
        assertEquals(List.of(false, true), _completions);
    }
}
