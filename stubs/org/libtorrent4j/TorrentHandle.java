// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): a handle on one torrent of the stand-in engine; any use after removal throws, as an invalid handle does.
package org.libtorrent4j;

import java.util.ArrayList;
import java.util.List;
import org.libtorrent4j.swig.reannounce_flags_t;
import org.libtorrent4j.swig.resume_data_flags_t;
import org.libtorrent4j.swig.torrent_flags_t;

public final class TorrentHandle {
    public static final reannounce_flags_t IGNORE_MIN_INTERVAL = new reannounce_flags_t(1);
    public static final resume_data_flags_t ONLY_IF_MODIFIED = new resume_data_flags_t(4);

    private final Object lock;
    final StandinTorrent t;

    TorrentHandle(Object lock, StandinTorrent torrent) {
        this.lock = lock;
        this.t = torrent;
    }

    private void check() {
        if (t.removed) throw new IllegalStateException("invalid torrent handle used");
    }

    public boolean isValid() {
        synchronized (lock) {
            return !t.removed;
        }
    }

    public TorrentStatus status() {
        synchronized (lock) {
            check();
            return t.status();
        }
    }

    public void pause() {
        synchronized (lock) {
            check();
            t.flags |= TorrentFlags.PAUSED.to_long();
            t.dirty = true;
        }
    }

    public void resume() {
        synchronized (lock) {
            check();
            t.flags &= ~TorrentFlags.PAUSED.to_long();
            t.dirty = true;
        }
    }

    public void setFlags(torrent_flags_t flags) {
        synchronized (lock) {
            check();
            t.flags |= flags.to_long();
            t.dirty = true;
        }
    }

    public void unsetFlags(torrent_flags_t flags) {
        synchronized (lock) {
            check();
            t.flags &= ~flags.to_long();
            t.dirty = true;
        }
    }

    public void forceRecheck() {
        synchronized (lock) {
            check();
            t.forceRecheck();
        }
    }

    public String savePath() {
        synchronized (lock) {
            check();
            return t.savePath;
        }
    }

    /**
     * The flags argument is ignored and storage is moved on the spot; in libtorrent4j the move
     * runs asynchronously and the flags choose what happens to files already at the destination.
     */
    public void moveStorage(String savePath, MoveFlags flags) {
        synchronized (lock) {
            check();
            t.moveStorage(savePath);
        }
    }

    public TorrentInfo torrentFile() {
        synchronized (lock) {
            check();
            return t.meta == null ? null : new TorrentInfo(t.meta);
        }
    }

    public void filePriority(int index, Priority priority) {
        synchronized (lock) {
            check();
            t.filePriority(index, priority);
        }
    }

    public void prioritizeFiles(Priority[] priorities) {
        synchronized (lock) {
            check();
            t.prioritizeFiles(priorities);
        }
    }

    public Priority[] filePriorities() {
        synchronized (lock) {
            check();
            return t.filePriorities();
        }
    }

    public void piecePriority(int index, Priority priority) {
        synchronized (lock) {
            check();
            t.piecePriority(index, priority);
        }
    }

    public void prioritizePieces(Priority[] priorities) {
        synchronized (lock) {
            check();
            t.prioritizePieces(priorities);
        }
    }

    public boolean havePiece(int piece) {
        synchronized (lock) {
            check();
            return t.havePiece(piece);
        }
    }

    public void setPieceDeadline(int index, int deadline) {
        synchronized (lock) {
            check();
            t.setPieceDeadline(index, deadline);
        }
    }

    public void clearPieceDeadlines() {
        synchronized (lock) {
            check();
            t.clearPieceDeadlines();
        }
    }

    public long[] fileProgress() {
        synchronized (lock) {
            check();
            return t.fileProgress();
        }
    }

    public List<AnnounceEntry> trackers() {
        synchronized (lock) {
            check();
            List<AnnounceEntry> out = new ArrayList<>();
            for (String url : t.trackers) out.add(new AnnounceEntry(url));
            return out;
        }
    }

    public void addTracker(AnnounceEntry entry) {
        synchronized (lock) {
            check();
            if (!t.trackers.contains(entry.url())) t.trackers.add(entry.url());
        }
    }

    /** No tracker is contacted: the swarm is a local folder. */
    public void forceReannounce(int seconds, int trackerIndex, reannounce_flags_t flags) {
        synchronized (lock) {
            check();
        }
    }

    /** No DHT: the swarm is a local folder. */
    public void forceDHTAnnounce() {
        synchronized (lock) {
            check();
        }
    }

    public void setDownloadLimit(int limit) {
        synchronized (lock) {
            check();
            t.downloadLimit = limit;
        }
    }

    /** Nothing is ever uploaded: there are no peers. */
    public void setUploadLimit(int limit) {
        synchronized (lock) {
            check();
        }
    }

    public boolean needSaveResumeData() {
        synchronized (lock) {
            check();
            return t.dirty;
        }
    }

    public void saveResumeData() {
        synchronized (lock) {
            check();
            t.saveResumeData(false);
        }
    }

    public void saveResumeData(resume_data_flags_t flags) {
        synchronized (lock) {
            check();
            t.saveResumeData((flags.to_int() & ONLY_IF_MODIFIED.to_int()) != 0);
        }
    }
}
