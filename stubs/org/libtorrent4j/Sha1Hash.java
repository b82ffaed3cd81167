// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): a 20-byte SHA-1 hash (info-hash) with hex conversion.
package org.libtorrent4j;

import java.util.Arrays;

public final class Sha1Hash {
    private final byte[] bytes;

    /**
     * Package-private in this stub, unlike libtorrent4j's public Sha1Hash(byte[]) constructor, so
     * code outside this package gets a hash only from parseHex or from objects such as InfoHash.
     */
    Sha1Hash(byte[] bytes) {
        if (bytes.length != 20) throw new IllegalArgumentException("a SHA-1 hash has 20 bytes");
        this.bytes = bytes.clone();
    }

    public static Sha1Hash parseHex(String hex) {
        if (hex == null || hex.length() != 40) throw new IllegalArgumentException("invalid hex hash: " + hex);
        byte[] out = new byte[20];
        for (int i = 0; i < 20; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("invalid hex hash: " + hex);
            out[i] = (byte) ((hi << 4) | lo);
        }
        return new Sha1Hash(out);
    }

    public String toHex() {
        StringBuilder sb = new StringBuilder(40);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    byte[] bytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sha1Hash && Arrays.equals(bytes, ((Sha1Hash) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toHex();
    }
}
