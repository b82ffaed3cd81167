// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): reannounce flags (no tracker is ever contacted).
package org.libtorrent4j.swig;

public final class reannounce_flags_t {
    private final int value;

    public reannounce_flags_t(int value) {
        this.value = value;
    }

    public int to_int() {
        return value;
    }
}
