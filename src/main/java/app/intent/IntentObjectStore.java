/*
 * Passes objects between components by keeping them in a static map under a random UUID and
 * putting only that UUID into an Intent extra. putIntoIntent registers the object and writes the
 * key; takeFromIntent reads the key and removes the entry, so each stored payload can be taken
 * once.
 */
package app.intent;

import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

public abstract class IntentObjectStore {
    public static final HashMap objectsByUuid = new HashMap();
    public static final HashMap registry = new HashMap();

    public static IntentPayload takeFromIntent(Intent intent) {
        IntentPayload intentPayload = null;
        if (intent != null) {
            Serializable extra = intent.getSerializableExtra("i_uuid_b_c");
            if (extra instanceof UUID) {
                // remove is used instead of get, so a second take for the same intent returns
                // null. A missing extra, or one that is not a UUID, also yields null.
                intentPayload = (IntentPayload) objectsByUuid.remove((UUID) extra);
            }
        }
        return intentPayload;
    }

    public static void putIntoIntent(IntentPayload target, Intent intent) {
        // A null target leaves the intent unchanged and stores nothing.
        if (target != null) {
            UUID objectId = UUID.randomUUID();
            objectsByUuid.put(objectId, target);
            intent.putExtra("i_uuid_b_c", objectId);
        }
    }
}
