package app.tuple;

/** One key and its value, an entry for {@link app.collections.MapBuilder}. */
public final class KeyValue {
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
