// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): bencode decoding and encoding (strings as byte[], integers as Long).
package org.libtorrent4j;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class StandinBencode {
    private final byte[] data;
    private int pos;
    /** Start and end offset of the top-level "info" value, once decoded. */
    int infoStart = -1;
    int infoEnd = -1;

    private StandinBencode(byte[] data) {
        this.data = data;
    }

    static StandinBencode decoder(byte[] data) {
        return new StandinBencode(data);
    }

    /** Decodes one whole value; trailing bytes are an error. */
    Object decodeAll() {
        Object value = next(0);
        if (pos != data.length) throw new IllegalArgumentException("trailing bytes after bencoded value");
        return value;
    }

    private Object next(int depth) {
        if (pos >= data.length) throw new IllegalArgumentException("truncated bencode");
        byte b = data[pos];
        if (b == 'i') {
            int end = indexOf('e', pos + 1);
            long v = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
            pos = end + 1;
            return v;
        }
        if (b == 'l') {
            pos++;
            List<Object> list = new ArrayList<>();
            while (peek() != 'e') list.add(next(depth + 1));
            pos++;
            return list;
        }
        if (b == 'd') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            while (peek() != 'e') {
                String key = new String(bytes(), StandardCharsets.UTF_8);
                int start = pos;
                map.put(key, next(depth + 1));
                if (depth == 0 && key.equals("info")) {
                    infoStart = start;
                    infoEnd = pos;
                }
            }
            pos++;
            return map;
        }
        if (b >= '0' && b <= '9') return bytes();
        throw new IllegalArgumentException("invalid bencode at " + pos);
    }

    private byte[] bytes() {
        int colon = indexOf(':', pos);
        int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
        if (len < 0 || colon + 1 + len > data.length) throw new IllegalArgumentException("truncated bencode string");
        byte[] out = new byte[len];
        System.arraycopy(data, colon + 1, out, 0, len);
        pos = colon + 1 + len;
        return out;
    }

    private byte peek() {
        if (pos >= data.length) throw new IllegalArgumentException("truncated bencode");
        return data[pos];
    }

    private int indexOf(char c, int from) {
        for (int i = from; i < data.length; i++) if (data[i] == c) return i;
        throw new IllegalArgumentException("truncated bencode");
    }

    /** Encodes Map (keys sorted), List, Long/Integer, Boolean (as 0/1), String and byte[]. */
    static byte[] encode(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Object value) {
        if (value instanceof Map) {
            out.write('d');
            for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                write(out, e.getKey().toString());
                write(out, e.getValue());
            }
            out.write('e');
        } else if (value instanceof List) {
            out.write('l');
            for (Object o : (List<?>) value) write(out, o);
            out.write('e');
        } else if (value instanceof Number || value instanceof Boolean) {
            long v = value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).longValue();
            byte[] s = ("i" + v + "e").getBytes(StandardCharsets.US_ASCII);
            out.write(s, 0, s.length);
        } else {
            byte[] s = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
            byte[] len = (s.length + ":").getBytes(StandardCharsets.US_ASCII);
            out.write(len, 0, len.length);
            out.write(s, 0, s.length);
        }
    }

    static String str(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : null;
    }
}
