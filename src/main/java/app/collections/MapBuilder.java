package app.collections;

import app.tuple.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a map in the order of its entries; a later entry replaces an earlier one of the same key. */
public final class MapBuilder {
    private MapBuilder() {
    }

    public static Map<String, Object> of(KeyValue... entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
