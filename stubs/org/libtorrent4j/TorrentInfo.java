// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): a torrent's metadata as read from the swarm's .torrent file.
package org.libtorrent4j;

public final class TorrentInfo {
    private final StandinSwarm.Meta meta;

    TorrentInfo(StandinSwarm.Meta meta) {
        this.meta = meta;
    }

    public boolean isValid() {
        return meta != null;
    }

    public FileStorage files() {
        return new FileStorage(meta);
    }

    public String name() {
        return meta.name;
    }

    public long totalSize() {
        return meta.totalSize;
    }

    public int pieceLength() {
        return meta.pieceLength;
    }

    public int numPieces() {
        return meta.numPieces;
    }
}
