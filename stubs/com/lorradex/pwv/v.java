// Stand-in for the ad SDK's event reader: a ValueSet over an event's SparseArray (event code under
// -99999987, values from index 0); absent or mistyped values read as 0, false or null.
package com.lorradex.pwv;

import android.util.SparseArray;
import com.bykv.vk.openvk.api.proto.ValueSet;

public final class v implements ValueSet {
    private final SparseArray<Object> values;

    private v(SparseArray<Object> values) {
        this.values = values;
    }

    public static v yb(SparseArray<Object> values) {
        return new v(values);
    }

    public ValueSet ne() {
        return this;
    }

    @Override
    public int intValue(int key) {
        Object value = objectValue(key, Object.class);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    @Override
    public String stringValue(int key) {
        Object value = objectValue(key, Object.class);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public boolean booleanValue(int key) {
        return Boolean.TRUE.equals(objectValue(key, Object.class));
    }

    @Override
    public <T> T objectValue(int key, Class<T> type) {
        Object value = values == null ? null : values.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
