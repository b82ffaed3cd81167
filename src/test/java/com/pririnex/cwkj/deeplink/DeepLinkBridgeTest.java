/*
 * Checks how deep links reach Dart. The link in the launch intent is returned by initialLink, and
 * a link that arrives while nothing listens is held until the event channel is listened to. Links
 * with another scheme, host or path shape are dropped.
 */
package com.pririnex.cwkj.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import com.pririnex.cwkj.FlutterHost;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkBridgeTest {
    private static final String CHANNEL = "com.pririnex.cwkj/deep_link";

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void coldStartLinkIsInitialAndAQueuedLinkArrivesWhenDartListens() {
        // The custom-scheme host is written in capitals here, yet it is accepted and returned
        // unchanged.
        FlutterHost host = FlutterHost.start(link("cwkj://INVITE?code=42"));
        assertEquals("cwkj://INVITE?code=42", host.await(host.call(CHANNEL, "initialLink", null)).value);

        host.controller.newIntent(link("https://links.example/i/first"));
        host.controller.newIntent(link("https://links.example/i/second"));
        // Two links arrive before anyone listens, but only the later one is delivered, so just one
        // pending link is kept.
        List<Object> events = host.listen("com.pririnex.cwkj/deep_link_events");
        assertEquals(Arrays.asList("https://links.example/i/second"), events);

        // Once Dart is listening, a new link is pushed to the event list at once.
        host.controller.newIntent(link("cwkj://invite/now"));
        assertEquals("cwkj://invite/now", events.get(events.size() - 1));
        host.destroy();
    }

    @Test
    public void linksOfOtherHostsOrPathsAreIgnored() {
        // When the launch link is not accepted, initialLink answers null.
        FlutterHost host = FlutterHost.start(link("cwkj://other?code=1"));
        assertNull(host.await(host.call(CHANNEL, "initialLink", null)).value);
        List<Object> events = host.listen("com.pririnex.cwkj/deep_link_events");
        // Each link here differs from the accepted https form in one way: another host, another
        // first path segment, an extra path segment, or plain http.
        host.controller.newIntent(link("https://evil.example/i/abc"));
        host.controller.newIntent(link("https://links.example/x/abc"));
        host.controller.newIntent(link("https://links.example/i/abc/more"));
        host.controller.newIntent(link("http://links.example/i/abc"));
        assertEquals(0, events.size());
        host.destroy();
    }
}
