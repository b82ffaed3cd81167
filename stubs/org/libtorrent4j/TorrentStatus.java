// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): a snapshot of a torrent's state; no peers, so peer counts and the upload rate are 0.
package org.libtorrent4j;

public final class TorrentStatus {
    private final boolean hasMetadata;
    private final State state;
    private final long totalDone;
    private final int downloadRate;
    private final ErrorCode error;

    TorrentStatus(boolean hasMetadata, State state, long totalDone, int downloadRate, ErrorCode error) {
        this.hasMetadata = hasMetadata;
        this.state = state;
        this.totalDone = totalDone;
        this.downloadRate = downloadRate;
        this.error = error;
    }

    public boolean hasMetadata() {
        return hasMetadata;
    }

    public State state() {
        return state;
    }

    public long totalDone() {
        return totalDone;
    }

    public int downloadRate() {
        return downloadRate;
    }

    public int uploadRate() {
        return 0;
    }

    public int numPeers() {
        return 0;
    }

    public int numSeeds() {
        return 0;
    }

    public ErrorCode errorCode() {
        return error;
    }

    public enum State {
        CHECKING_FILES, DOWNLOADING_METADATA, DOWNLOADING, FINISHED, SEEDING
    }
}
