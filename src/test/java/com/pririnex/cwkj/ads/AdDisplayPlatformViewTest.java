/*
 * Creates two display-ad platform views through the engine's platform views controller and
 * attaches them to the activity. It then checks the loaded call that each view sends to Dart on a
 * channel named with its view id, which reports the placement and the height in dp held to the
 * view's maxHeightDp.
 */
package com.pririnex.cwkj.ads;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import com.pririnex.cwkj.FlutterHost;
import io.flutter.plugin.platform.PlatformView;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayPlatformViewTest {

    /**
     * Polls the recorded Android-to-Dart calls for up to 10 s and returns the arguments map of the
     * first call whose channel and method match. The list is locked while it is iterated because
     * calls may be added from other threads, and the one-element array lets the lambda hand the
     * match out.
     */
    private static Map<?, ?> awaitEvent(FlutterHost host, String channel, String method) {
        Object[][] found = new Object[1][];
        host.waitFor(() -> {
            synchronized (host.dartCalls) {
                for (Object[] call : host.dartCalls) {
                    if (channel.equals(call[0]) && method.equals(call[1])) {
                        found[0] = call;
                        return true;
                    }
                }
            }
            return false;
        }, 10_000);
        return (Map<?, ?>) found[0][2];
    }

    /**
     * The view gets match-parent width and wrap-content height, so its height comes from its
     * content, capped by maxHeightDp.
     */
    private static void show(FlutterHost host, int id, double maxHeightDp) {
        PlatformView view = host.engine.getPlatformViewsController().createView(host.activity,
                "com.pririnex.cwkj/display_ad", id, FlutterHost.args("placementId", "p" + id, "maxHeightDp", maxHeightDp));
        host.activity.addContentView(view.getView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Test
    public void displayAdReportsLoadedWithItsHeightHeldToTheMaximum() {
        FlutterHost host = FlutterHost.start();
        float density = host.activity.getResources().getDisplayMetrics().density;
        show(host, 1, 250.0);
        show(host, 2, 60.0);
        // View 1 is capped at 250 dp, above its content, so it reports the content height after
        // rounding to whole pixels: at density 1.5 that is round(150) / 1.5 = 100.
        Map<?, ?> loaded = awaitEvent(host, "com.pririnex.cwkj/display_ad_1", "loaded");
        assertEquals("p1", loaded.get("placementId"));
        // The stand-in's placeholder is 100 dp tall.
        assertEquals(Math.round(100 * density) / (double) density, (Double) loaded.get("heightDp"), 0.01);
        // View 2's cap of 60 dp is below the content height, so it reports exactly 60.0 and the
        // tolerance can be zero.
        assertEquals(60.0, (Double) awaitEvent(host, "com.pririnex.cwkj/display_ad_2", "loaded").get("heightDp"), 0.0);
        host.destroy();
    }
}
