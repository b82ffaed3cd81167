// Stand-in for Flutter's Android embedding: the standard codec. It carries the types the real
// codec carries (null, Boolean, Integer, Long, Double, String, byte[], int[], long[], double[],
// List, Map) and rejects everything else with "Unsupported value", as the real one does when it
// writes a reply. Integers that fit in 32 bits arrive as Integer, others as Long.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof Double
                || value instanceof byte[] || value instanceof int[] || value instanceof long[]
                || value instanceof double[]) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Long) {
            long number = (Long) value;
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(convert(item));
            }
            return list;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) value) {
                list.add(convert(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(convert(entry.getKey()), convert(entry.getValue()));
            }
            return map;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
}
