package app.identifier;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Names one device identifier. {@link #notifyChange} records that the identifier changed, so a
 * value cached under it (app.cache.CacheHelper) is loaded again.
 */
public final class IdentifierClient {
    private static final ConcurrentHashMap<Integer, Integer> CHANGES = new ConcurrentHashMap<>();

    public final int id;

    public IdentifierClient(int id) {
        this.id = id;
    }

    public static void notifyChange(int id) {
        CHANGES.merge(id, 1, Integer::sum);
    }

    /** How often the identifier has changed so far. */
    public int version() {
        return CHANGES.getOrDefault(id, 0);
    }
}
