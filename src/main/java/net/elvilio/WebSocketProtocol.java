package net.elvilio;

import okio.Buffer;

public abstract class WebSocketProtocol {

    /** Returns why {@code code} may not be used as a close code, or null if it may. */
    public static String validateCloseCode(int code) {
        // For example, 999 and 5000 are rejected, 1000 and 4999 pass the range check.
        if (code < 1000 || code >= 5000) {
            return "Code must be in range [1000,5000): " + code;
        }
        // For example, 1005 and 2000 are reserved, while 1003, 1007 and 3000 are allowed.
        if ((code >= 1004 && code <= 1006) || (code >= 1012 && code <= 2999)) {
            return "Code " + code + " is reserved and may not be used.";
        }

        return null;
    }

    /** XORs every byte the cursor visits with {@code key}, repeating the key across segments. */
    public static void applyMask(Buffer.UnsafeCursor cursor, byte[] key) {
        // dataIndex carries over between segments, so the key continues where the previous segment
        // stopped. An empty key throws ArithmeticException from the modulo.
        int dataIndex = 0;
        int keyLength = key.length;
        // A do-while loop, so the cursor must already sit on a segment before the call.
        do {
            byte[] data = cursor.data;
            int end = cursor.end;
            for (int i = cursor.start; i < end; i++) {
                int keyIndex = dataIndex % keyLength;
                data[i] = (byte) (key[keyIndex] ^ data[i]);
                dataIndex = keyIndex + 1;
            }
        } while (cursor.next() != -1);
    }
}
