/*
 * Checks that the device_state bridge reports connectivity as a map of connected and unmetered
 * flags. The state is sent when Dart listens, when getState is called, and on each change seen by
 * the single network callback the bridge registers with ConnectivityManager. That callback is
 * removed on destroy.
 */
package com.pririnex.cwkj.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import com.pririnex.cwkj.FlutterHost;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateBridgeTest {

    /**
     * Builds the state map in the shape the bridge sends, for direct comparison with received
     * events.
     */
    private static Map<String, Boolean> state(boolean connected, boolean unmetered) {
        return Map.of("connected", connected, "unmetered", unmetered);
    }

    @Test
    public void stateIsSentOnListenAndOnEveryConnectivityChange() {
        FlutterHost host = FlutterHost.start();
        ConnectivityManager manager = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        // A Wi-Fi network is modelled by giving the active network both the internet and the
        // not-metered capabilities before listening starts.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(manager).setNetworkCapabilities(network, wifi);

        List<Object> events = host.listen("com.pririnex.cwkj/device_state_events");
        assertEquals(List.of(state(true, true)), events);
        assertEquals(state(true, true), host.await(host.call("com.pririnex.cwkj/device_state", "getState", null)).value);

        // The registered callbacks are copied out and called directly to simulate changes, and
        // exactly one must exist.
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(manager).getNetworkCallbacks());
        assertEquals(1, callbacks.size());
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        callbacks.get(0).onCapabilitiesChanged(network, cellular);
        // The same cellular capabilities arrive twice but yield one event, so an unchanged state
        // is not sent again.
        callbacks.get(0).onCapabilitiesChanged(network, cellular);
        // After onLost both flags are false, whatever the last capabilities were.
        callbacks.get(0).onLost(network);
        assertEquals(List.of(state(true, true), state(true, false), state(false, false)), events);

        // Listening again sends the state now, without registering twice.
        host.listen("com.pririnex.cwkj/device_state_events");
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        host.destroy();
        // destroy unregisters the callback, so none is left.
        assertEquals(0, shadowOf(manager).getNetworkCallbacks().size());
    }
}
