/*
 * Checks that an object put into an Intent comes back, the same instance, from a copy of that
 * intent, and only once.
 */
package app.intent;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentObjectStoreTest {

    @Test
    public void objectPassesThroughAnIntentOnce() {
        IntentPayload payload = new IntentPayload();
        Intent intent = new Intent("test");
        IntentObjectStore.putIntoIntent(payload, intent);
        // A copy made with new Intent(intent) still yields the object, so what putIntoIntent
        // stores travels with the intent's copied contents.
        assertSame(payload, IntentObjectStore.takeFromIntent(new Intent(intent)));
        // The first take used up the entry, even though it was made on a copy, so the original now
        // yields null.
        assertNull(IntentObjectStore.takeFromIntent(intent));
        assertNull(IntentObjectStore.takeFromIntent(new Intent("other")));
    }
}
