// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): session remove flags (1 = delete files).
package org.libtorrent4j.swig;

public final class remove_flags_t {
    private final int value;

    private remove_flags_t(int value) {
        this.value = value;
    }

    public static remove_flags_t from_int(int value) {
        return new remove_flags_t(value);
    }

    public int to_int() {
        return value;
    }
}
