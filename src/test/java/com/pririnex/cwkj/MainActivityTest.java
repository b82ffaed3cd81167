/*
 * Checks that starting MainActivity through FlutterHost registers a handler on every listed method
 * channel, a stream handler on every listed event channel and a factory for every listed platform
 * view type. It also checks that destroying the activity removes the method and stream handlers
 * again. The three arrays drive both phases, so a new bridge is covered once its name is added
 * here.
 */
package com.pririnex.cwkj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] METHOD_CHANNELS = {
        "com.pririnex.cwkj/torrent", "com.pririnex.cwkj/device_state", "com.pririnex.cwkj/device_file",
        "com.pririnex.cwkj/player", "com.pririnex.cwkj/subtitle", "com.pririnex.cwkj/subtitle_translate_service",
        "com.pririnex.cwkj/deep_link", "com.pririnex.cwkj/app_update", "com.pririnex.cwkj/background_run",
        "com.pririnex.cwkj/gromore", "com.pririnex.cwkj/alipay", "cx/mt_engine", "com.pririnex.cwkj/asr",
    };
    private static final String[] EVENT_CHANNELS = {
        "com.pririnex.cwkj/torrent_events", "com.pririnex.cwkj/device_state_events",
        "com.pririnex.cwkj/player_events", "com.pririnex.cwkj/deep_link_events",
    };
    private static final String[] VIEW_TYPES = {"com.pririnex.cwkj/player_view", "com.pririnex.cwkj/display_ad"};

    @Test
    public void everyBridgeIsRegisteredOnStartAndDetachedOnDestroy() {
        FlutterHost host = FlutterHost.start();
        for (String channel : METHOD_CHANNELS) {
            assertNotNull(channel, host.dart.getMethodCallHandler(channel));
        }
        for (String channel : EVENT_CHANNELS) {
            assertNotNull(channel, host.dart.getStreamHandler(channel));
        }
        // View factories are checked only after start; the destroy phase below looks at method and
        // stream handlers alone.
        for (String viewType : VIEW_TYPES) {
            assertNotNull(viewType, host.engine.getPlatformViewsController().getRegistry().getFactory(viewType));
        }
        // destroy runs pause, stop and destroy on the controller, and after that each listed
        // channel must be left with no handler.
        host.destroy();
        for (String channel : METHOD_CHANNELS) {
            assertNull(channel, host.dart.getMethodCallHandler(channel));
        }
        for (String channel : EVENT_CHANNELS) {
            assertNull(channel, host.dart.getStreamHandler(channel));
        }
    }
}
