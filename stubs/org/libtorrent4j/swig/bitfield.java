// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): a fixed-size bit set of pieces.
package org.libtorrent4j.swig;

public final class bitfield {
    private final boolean[] bits;

    public bitfield(int size, boolean value) {
        bits = new boolean[Math.max(0, size)];
        java.util.Arrays.fill(bits, value);
    }

    public void set_bit(int index) {
        bits[index] = true;
    }

    public boolean get_bit(int index) {
        return bits[index];
    }

    public int size() {
        return bits.length;
    }
}
