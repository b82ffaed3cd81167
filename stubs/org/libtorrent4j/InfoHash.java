// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): a torrent's info-hashes (v1 SHA-1, and whether a v2 hash was given).
package org.libtorrent4j;

public final class InfoHash {
    private final Sha1Hash v1;

    InfoHash(Sha1Hash v1) {
        this.v1 = v1;
    }

    public boolean hasV1() {
        return v1 != null;
    }

    public Sha1Hash getV1() {
        return v1 != null ? v1 : new Sha1Hash(new byte[20]);
    }
}
