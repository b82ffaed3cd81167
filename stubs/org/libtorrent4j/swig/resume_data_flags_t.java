// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): save-resume-data flags (bit 4 = only if modified).
package org.libtorrent4j.swig;

public final class resume_data_flags_t {
    private final int value;

    public resume_data_flags_t(int value) {
        this.value = value;
    }

    public int to_int() {
        return value;
    }
}
