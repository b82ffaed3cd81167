// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): a tracker entry (never contacted, so never verified).
package org.libtorrent4j;

public final class AnnounceEntry {
    private final String url;

    public AnnounceEntry(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }

    public boolean isVerified() {
        return false;
    }
}
