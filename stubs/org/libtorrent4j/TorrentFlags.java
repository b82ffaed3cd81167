// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): the torrent flags the engine honours (paused, upload mode, sequential, default don't download; auto-managed torrents are resumed by the engine).
package org.libtorrent4j;

import org.libtorrent4j.swig.torrent_flags_t;

public final class TorrentFlags {
    private TorrentFlags() {
    }

    public static final torrent_flags_t UPLOAD_MODE = new torrent_flags_t(1L << 2);
    public static final torrent_flags_t AUTO_MANAGED = new torrent_flags_t(1L << 5);
    public static final torrent_flags_t PAUSED = new torrent_flags_t(1L << 4);
    public static final torrent_flags_t SEQUENTIAL_DOWNLOAD = new torrent_flags_t(1L << 9);
    public static final torrent_flags_t DEFAULT_DONT_DOWNLOAD = new torrent_flags_t(1L << 24);

    static boolean has(long flags, torrent_flags_t flag) {
        return (flags & flag.to_long()) != 0;
    }
}
