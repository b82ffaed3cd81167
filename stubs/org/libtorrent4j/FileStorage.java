// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): the file list of a torrent's metadata (paths include the torrent name for multi-file torrents).
package org.libtorrent4j;

import java.io.File;

public final class FileStorage {
    private final StandinSwarm.Meta meta;

    FileStorage(StandinSwarm.Meta meta) {
        this.meta = meta;
    }

    public int numFiles() {
        return meta.paths.length;
    }

    public int numPieces() {
        return meta.numPieces;
    }

    public int pieceLength() {
        return meta.pieceLength;
    }

    public long fileSize(int index) {
        return meta.sizes[index];
    }

    public long fileOffset(int index) {
        return meta.offsets[index];
    }

    public String filePath(int index) {
        return meta.paths[index];
    }

    public String fileName(int index) {
        return new File(meta.paths[index]).getName();
    }

    public boolean padFileAt(int index) {
        return meta.pad[index];
    }
}
