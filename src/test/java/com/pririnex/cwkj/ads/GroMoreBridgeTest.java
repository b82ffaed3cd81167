/*
 * Drives the reward-ad bridge over its method channel through initialize, loadRewardAd,
 * showRewardAd and release, checking each reply and the onRewardEvent calls the bridge sends to
 * Dart. A load ties an ad to a session id, and a show succeeds only for that session and uses the
 * ad up. The last test builds a bridge directly and feeds a failure into InitializeCallback to
 * check the error reply and the flags it clears.
 */
package com.pririnex.cwkj.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pririnex.cwkj.FlutterHost;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroMoreBridgeTest {
    private static final String CHANNEL = "com.pririnex.cwkj/gromore";

    /**
     * Loads with fixed user and reward values and awaits the reply, so the caller sees the final
     * answer rather than an open one.
     */
    private static FlutterHost.Reply load(FlutterHost host, String slotId, String sessionId) {
        return host.await(host.call(CHANNEL, "loadRewardAd", FlutterHost.args(
                "slotId", slotId, "userId", "u1", "sessionId", sessionId, "rewardName", "coin", "rewardAmount", 5)));
    }

    /**
     * Takes a snapshot of the onRewardEvent arguments recorded so far, in arrival order, holding
     * the list's lock while copying so that assertions can run on the copy.
     */
    private static List<Map<?, ?>> rewardEvents(FlutterHost host) {
        List<Map<?, ?>> events = new ArrayList<>();
        synchronized (host.dartCalls) {
            for (Object[] call : host.dartCalls) {
                if (CHANNEL.equals(call[0]) && "onRewardEvent".equals(call[1])) {
                    events.add((Map<?, ?>) call[2]);
                }
            }
        }
        return events;
    }

    @Test
    public void initializeLoadAndShowReportShownThenClosedWithoutReward() {
        FlutterHost host = FlutterHost.start();
        assertEquals(true, host.await(host.call(CHANNEL, "initialize", null)).value);
        assertEquals(true, host.await(host.call(CHANNEL, "isReady", null)).value);
        // A slot id with spaces around it is accepted here, while an all-blank one is answered
        // GROMORE_NOT_CONFIGURED in the next test.
        assertEquals(true, load(host, " slot-1 ", "s1").value);

        assertEquals(true, host.await(host.call(CHANNEL, "showRewardAd", FlutterHost.args("sessionId", "s1"))).value);
        // The events come after the show reply, so the test waits until two have been recorded.
        host.waitFor(() -> rewardEvents(host).size() >= 2, 10_000);
        List<Map<?, ?>> events = rewardEvents(host);
        assertEquals(2, events.size());
        assertEquals("shown", events.get(0).get("type"));
        assertEquals("closed", events.get(1).get("type"));
        for (Map<?, ?> event : events) {
            assertEquals("s1", event.get("sessionId"));
            // Because no reward is granted on this path, both events carry rewarded false and
            // amount 0, even though the load asked for 5.
            assertEquals(false, event.get("rewarded"));
            assertEquals(0, event.get("rewardAmount"));
        }
        // A shown ad is spent: it cannot be shown again.
        assertEquals("GROMORE_NOT_LOADED",
                host.await(host.call(CHANNEL, "showRewardAd", FlutterHost.args("sessionId", "s1"))).code);
        host.destroy();
    }

    @Test
    public void showNeedsTheLoadedSessionAndLoadNeedsSlotAndSession() {
        FlutterHost host = FlutterHost.start();
        assertEquals("GROMORE_NOT_LOADED",
                host.await(host.call(CHANNEL, "showRewardAd", FlutterHost.args("sessionId", "s1"))).code);
        assertEquals(true, load(host, "slot-1", "s1").value);
        // An ad loaded for s1 cannot be shown under a different session id.
        assertEquals("GROMORE_NOT_LOADED",
                host.await(host.call(CHANNEL, "showRewardAd", FlutterHost.args("sessionId", "other"))).code);
        assertEquals("GROMORE_NOT_CONFIGURED", load(host, "  ", "s2").code);
        // An empty session id is reported as a bad request, with a separate code from the blank
        // slot above.
        assertEquals("GROMORE_BAD_REQUEST", load(host, "slot-1", "").code);
        // release drops the loaded ad.
        assertEquals(true, host.await(host.call(CHANNEL, "release", null)).value);
        assertEquals("GROMORE_NOT_LOADED",
                host.await(host.call(CHANNEL, "showRewardAd", FlutterHost.args("sessionId", "s1"))).code);
        // None of the refused or released calls sent any reward event.
        assertTrue(rewardEvents(host).isEmpty());
        host.destroy();
    }

    @Test
    public void failedStartAnswersInitFailedAndClearsTheFlags() {
        FlutterHost host = FlutterHost.start();
        // This bridge shares the activity's messenger; its initializing and initialized fields are
        // set and read directly, so they must stay visible to this package.
        GroMoreBridge bridge = new GroMoreBridge(host.activity, host.dart.getBinaryMessenger());
        bridge.initializing = true;
        FlutterHost.Reply reply = new FlutterHost.Reply();
        // 40001 is passed as the failure code and comes back as the error details, while the reply
        // carries the bridge's own message even though null is passed here.
        new InitializeCallback(bridge, reply).fail(40001, null);
        // The reply is awaited rather than read at once, in case the callback answers on a later
        // looper turn.
        host.await(reply);
        assertEquals("GROMORE_INIT_FAILED", reply.code);
        assertEquals("广告 SDK 初始化失败", reply.message);
        assertEquals(40001, reply.details);
        assertFalse(bridge.initializing);
        assertFalse(bridge.initialized);
        host.destroy();
    }
}
