/*
 * Checks that CacheHelper.fetchWithCache serves a cached value within its expiry, loads again once
 * the expiry has passed, and loads again after the identifier client is notified of a change. A
 * counting loader shows which load produced each value.
 */
package app.cache;

import static org.junit.Assert.assertEquals;

import app.identifier.IdentifierClient;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheHelperTest {

    /**
     * The loader returns "v" plus the number of loads so far, so "v2" means the second load. All
     * other arguments are the same for every call.
     */
    private static Object fetch(int key, long expiryMs, IdentifierClient client, AtomicInteger loads) {
        return CacheHelper.fetchWithCache(key, expiryMs, TimeUnit.MILLISECONDS, client,
                () -> "v" + loads.incrementAndGet(), true, 2, TimeUnit.SECONDS, null, true);
    }

    @Test
    public void servesCachedValueWithinExpiryThenLoadsAgain() {
        AtomicInteger loads = new AtomicInteger();
        IdentifierClient client = new IdentifierClient(901);
        assertEquals("v1", fetch(1001, 60_000, client, loads));
        assertEquals("v1", fetch(1001, 60_000, client, loads)); // cached
        assertEquals("v2", fetch(1001, 0, client, loads)); // expired: the loader runs
        // The id notified here is the same id the client was built with.
        IdentifierClient.notifyChange(901);
        assertEquals("v3", fetch(1001, 60_000, client, loads)); // identifier changed: loaded again
        // Three loads for four fetches means only the second fetch was served from the cache.
        assertEquals(3, loads.get());
    }
}
