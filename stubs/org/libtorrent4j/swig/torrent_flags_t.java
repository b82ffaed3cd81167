// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): torrent flags as a bit set.
package org.libtorrent4j.swig;

public final class torrent_flags_t {
    private final long bits;

    public torrent_flags_t(long bits) {
        this.bits = bits;
    }

    public torrent_flags_t inv() {
        return new torrent_flags_t(~bits);
    }

    public torrent_flags_t and_(torrent_flags_t other) {
        return new torrent_flags_t(bits & other.bits);
    }

    public torrent_flags_t or_(torrent_flags_t other) {
        return new torrent_flags_t(bits | other.bits);
    }

    public long to_long() {
        return bits;
    }
}
