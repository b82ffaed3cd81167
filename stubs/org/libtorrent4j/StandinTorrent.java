// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): one torrent of the engine, fed from the local swarm.
package org.libtorrent4j;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.libtorrent4j.alerts.MetadataReceivedAlert;
import org.libtorrent4j.alerts.SaveResumeDataAlert;
import org.libtorrent4j.alerts.SaveResumeDataFailedAlert;
import org.libtorrent4j.alerts.TorrentErrorAlert;
import org.libtorrent4j.swig.add_torrent_params;
import org.libtorrent4j.swig.bitfield;

/**
 * Metadata comes from the local swarm; each tick copies wanted pieces (priority above IGNORE; deadline pieces first,
 * then higher priority, then lower index) unless paused or in upload mode.
 */
final class StandinTorrent {
    private static final long MAX_BYTES_PER_TICK = 8L << 20;

    private final SessionManager session;
    final String hex;
    private String name;
    String savePath;
    long flags;
    final List<String> trackers = new ArrayList<>();
    private Priority[] paramPriorities;
    StandinSwarm.Meta meta;
    private Priority[] filePrio;
    private Priority[] piecePrio;
    private boolean[] have;
    private long[] deadline;
    private long[] retryAt;
    private boolean needCheck;
    boolean removed;
    boolean dirty = true;
    ErrorCode error = ErrorCode.NONE;
    int downloadLimit;
    private double allowance;
    private long lastTick;
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();

    StandinTorrent(SessionManager session, String hex, AddTorrentParams params) {
        this.session = session;
        this.hex = hex;
        this.name = params.getName();
        this.savePath = params.getSavePath();
        this.flags = params.getFlags().to_long();
        this.trackers.addAll(params.getTrackers());
        this.paramPriorities = params.filePriorities();
    }

    boolean has(org.libtorrent4j.swig.torrent_flags_t flag) {
        return TorrentFlags.has(flags, flag);
    }

    void tick(long now, int piecesPerTick) {
        if (removed) return;
        // Auto-managed torrents are started by the queue, which has room for all of them.
        if (has(TorrentFlags.PAUSED) && has(TorrentFlags.AUTO_MANAGED)) flags &= ~TorrentFlags.PAUSED.to_long();
        boolean paused = has(TorrentFlags.PAUSED);
        if (meta == null) {
            if (paused) return;
            StandinSwarm.Meta m = StandinSwarm.find(hex);
            if (m == null) return;
            onMetadata(m);
            session.post(new MetadataReceivedAlert(name + ": metadata successfully received from the local swarm"));
        }
        // The whole check runs synchronously within this one tick, so CHECKING_FILES shows only
        // until the next tick, while libtorrent checks pieces in the background over time.
        if (needCheck) {
            // Checking files: every piece already in the save path with the right hash counts as had.
            for (int p = 0; p < meta.numPieces; p++) have[p] = meta.readPiece(new File(savePath), p) != null;
            needCheck = false;
        }
        if (paused || has(TorrentFlags.UPLOAD_MODE) || error.isError()) {
            lastTick = now;
            return;
        }
        download(now, piecesPerTick);
    }

    private void onMetadata(StandinSwarm.Meta m) {
        meta = m;
        if (name == null || name.isEmpty()) name = m.name;
        int n = m.paths.length;
        filePrio = new Priority[n];
        Priority fallback = has(TorrentFlags.DEFAULT_DONT_DOWNLOAD) ? Priority.IGNORE : Priority.DEFAULT;
        for (int i = 0; i < n; i++) filePrio[i] = m.pad[i] ? Priority.IGNORE : i < paramPriorities.length ? paramPriorities[i] : fallback;
        piecePrio = new Priority[m.numPieces];
        have = new boolean[m.numPieces];
        deadline = new long[m.numPieces];
        retryAt = new long[m.numPieces];
        recomputePieces();
        needCheck = true;
        dirty = true;
    }

    /** A piece takes the highest priority of the (non-pad) files it overlaps. */
    private void recomputePieces() {
        Arrays.fill(piecePrio, Priority.IGNORE);
        for (int i = 0; i < meta.paths.length; i++) {
            if (meta.pad[i] || meta.sizes[i] <= 0) continue;
            int first = (int) (meta.offsets[i] / meta.pieceLength);
            int last = (int) ((meta.offsets[i] + meta.sizes[i] - 1) / meta.pieceLength);
            for (int p = first; p <= last; p++) if (filePrio[i].ordinal() > piecePrio[p].ordinal()) piecePrio[p] = filePrio[i];
        }
    }

    private void download(long now, int piecesPerTick) {
        long dt = lastTick == 0 ? 0 : now - lastTick;
        lastTick = now;
        if (downloadLimit > 0) allowance = Math.min(allowance + downloadLimit * dt / 1000.0, Math.max(downloadLimit, meta.pieceLength));
        List<Integer> wanted = new ArrayList<>();
        for (int p = 0; p < meta.numPieces; p++) if (!have[p] && piecePrio[p] != Priority.IGNORE && retryAt[p] <= now) wanted.add(p);
        if (wanted.isEmpty()) return;
        createWantedFiles();
        if (error.isError()) return;
        wanted.sort((a, b) -> {
            long da = deadline[a] == 0 ? Long.MAX_VALUE : deadline[a];
            long db = deadline[b] == 0 ? Long.MAX_VALUE : deadline[b];
            if (da != db) return Long.compare(da, db);
            if (piecePrio[a] != piecePrio[b]) return piecePrio[b].ordinal() - piecePrio[a].ordinal();
            return Integer.compare(a, b);
        });
        File dir = new File(savePath);
        boolean[] wantedFiles = new boolean[filePrio.length];
        for (int i = 0; i < filePrio.length; i++) wantedFiles[i] = filePrio[i] != Priority.IGNORE && !meta.pad[i];
        long bytes = 0;
        int copied = 0;
        int attempts = 0;
        try {
            for (int p : wanted) {
                int size = meta.pieceSize(p);
                if (copied >= piecesPerTick || bytes >= MAX_BYTES_PER_TICK || attempts >= 4 * piecesPerTick) break;
                if (downloadLimit > 0 && allowance < size) break;
                attempts++;
                byte[] data = meta.readPiece(meta.root, p);
                if (data == null) {
                    // The swarm's content lacks this piece (missing, short or corrupt): try again later.
                    retryAt[p] = now + 1000;
                    continue;
                }
                meta.writePiece(dir, p, data, wantedFiles);
                have[p] = true;
                deadline[p] = 0;
                dirty = true;
                copied++;
                bytes += size;
                if (downloadLimit > 0) allowance -= size;
            }
        } catch (IOException e) {
            fileError(e);
        }
        if (bytes > 0) samples.add(new long[] {now, bytes});
        while (!samples.isEmpty() && samples.peekFirst()[0] <= now - 1000) samples.pollFirst();
    }

    private void fileError(IOException e) {
        error = new ErrorCode(5, "file error: " + e.getMessage());
        session.post(new TorrentErrorAlert(error, name + ": " + error.getMessage()));
    }

    /** Wanted files are created at their full (sparse) size as soon as they are wanted, so readers find them. */
    private void createWantedFiles() {
        if (meta == null || has(TorrentFlags.UPLOAD_MODE) || error.isError()) return;
        try {
            for (int i = 0; i < filePrio.length; i++) {
                if (filePrio[i] == Priority.IGNORE || meta.pad[i] || new File(savePath, meta.paths[i]).isFile()) continue;
                meta.open(new File(savePath), i, true).close();
            }
        } catch (IOException e) {
            fileError(e);
        }
    }

    TorrentStatus status() {
        long now = System.currentTimeMillis();
        while (!samples.isEmpty() && samples.peekFirst()[0] <= now - 1000) samples.pollFirst();
        long rate = 0;
        for (long[] s : samples) rate += s[1];
        if (meta == null) return new TorrentStatus(false, TorrentStatus.State.DOWNLOADING_METADATA, 0, 0, error);
        long done = 0;
        boolean all = true;
        boolean wantedDone = true;
        for (int p = 0; p < meta.numPieces; p++) {
            if (have[p]) done += meta.pieceSize(p);
            else {
                all = false;
                if (piecePrio[p] != Priority.IGNORE) wantedDone = false;
            }
        }
        TorrentStatus.State state = needCheck ? TorrentStatus.State.CHECKING_FILES
            : all ? TorrentStatus.State.SEEDING
            : wantedDone ? TorrentStatus.State.FINISHED : TorrentStatus.State.DOWNLOADING;
        return new TorrentStatus(true, state, done, (int) Math.min(rate, Integer.MAX_VALUE), error);
    }

    boolean havePiece(int piece) {
        return meta != null && piece >= 0 && piece < have.length && have[piece];
    }

    long[] fileProgress() {
        if (meta == null) return new long[0];
        long[] out = new long[meta.paths.length];
        for (int i = 0; i < out.length; i++) {
            if (meta.pad[i] || meta.sizes[i] <= 0) continue;
            long start = meta.offsets[i];
            long end = start + meta.sizes[i];
            for (int p = (int) (start / meta.pieceLength); p <= (end - 1) / meta.pieceLength; p++) {
                if (!have[p]) continue;
                long ps = (long) p * meta.pieceLength;
                out[i] += Math.min(end, ps + meta.pieceSize(p)) - Math.max(start, ps);
            }
        }
        return out;
    }

    Priority[] filePriorities() {
        return meta == null ? paramPriorities.clone() : filePrio.clone();
    }

    void prioritizeFiles(Priority[] priorities) {
        if (meta == null) {
            paramPriorities = priorities.clone();
            return;
        }
        Priority fallback = has(TorrentFlags.DEFAULT_DONT_DOWNLOAD) ? Priority.IGNORE : Priority.DEFAULT;
        for (int i = 0; i < filePrio.length; i++) filePrio[i] = meta.pad[i] ? Priority.IGNORE : i < priorities.length ? priorities[i] : fallback;
        recomputePieces();
        createWantedFiles();
        dirty = true;
    }

    void filePriority(int index, Priority priority) {
        if (meta == null) {
            Priority[] next = Arrays.copyOf(paramPriorities, Math.max(paramPriorities.length, index + 1));
            for (int i = paramPriorities.length; i < next.length; i++) next[i] = has(TorrentFlags.DEFAULT_DONT_DOWNLOAD) ? Priority.IGNORE : Priority.DEFAULT;
            next[index] = priority;
            paramPriorities = next;
            return;
        }
        if (index < 0 || index >= filePrio.length || meta.pad[index]) return;
        filePrio[index] = priority;
        recomputePieces();
        createWantedFiles();
        dirty = true;
    }

    void prioritizePieces(Priority[] priorities) {
        if (meta == null) return;
        for (int p = 0; p < Math.min(priorities.length, piecePrio.length); p++) piecePrio[p] = priorities[p];
        dirty = true;
    }

    void piecePriority(int piece, Priority priority) {
        if (meta == null || piece < 0 || piece >= piecePrio.length) return;
        piecePrio[piece] = priority;
        dirty = true;
    }

    void setPieceDeadline(int piece, int ms) {
        if (meta == null || piece < 0 || piece >= deadline.length || have[piece]) return;
        deadline[piece] = System.currentTimeMillis() + Math.max(0, ms);
    }

    void clearPieceDeadlines() {
        if (deadline != null) Arrays.fill(deadline, 0);
    }

    void forceRecheck() {
        if (meta == null) return;
        Arrays.fill(have, false);
        needCheck = true;
        dirty = true;
    }

    void saveResumeData(boolean onlyIfModified) {
        if (onlyIfModified && !dirty) {
            session.post(new SaveResumeDataFailedAlert(name + ": resume data not modified"));
            return;
        }
        dirty = false;
        add_torrent_params p = new add_torrent_params();
        p.set_info_hash_v1(Sha1Hash.parseHex(hex).bytes());
        p.set_name(name);
        p.set_save_path(savePath);
        p.set_trackers(trackers);
        p.set_flags(new org.libtorrent4j.swig.torrent_flags_t(flags));
        AddTorrentParams params = new AddTorrentParams(p);
        params.filePriorities(filePriorities());
        bitfield bits = new bitfield(meta == null ? 0 : meta.numPieces, false);
        for (int i = 0; i < bits.size(); i++) if (have[i]) bits.set_bit(i);
        p.set_have_pieces(bits);
        session.post(new SaveResumeDataAlert(params, name + ": resume data generated"));
    }

    /** Moves the torrent's files (those present) under the new path, replacing what is there. */
    void moveStorage(String newPath) {
        if (meta != null && !new File(newPath).getAbsoluteFile().equals(new File(savePath).getAbsoluteFile())) {
            for (int i = 0; i < meta.paths.length; i++) {
                File src = new File(savePath, meta.paths[i]);
                if (!src.isFile()) continue;
                File dst = new File(newPath, meta.paths[i]);
                try {
                    Files.createDirectories(dst.getAbsoluteFile().getParentFile().toPath());
                    Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    error = new ErrorCode(5, "move storage failed: " + e.getMessage());
                    session.post(new TorrentErrorAlert(error, name + ": " + error.getMessage()));
                    return;
                }
                deleteEmptyParents(src);
            }
        }
        savePath = newPath;
        dirty = true;
    }

    void deleteFiles() {
        if (meta == null) return;
        for (String path : meta.paths) {
            File f = new File(savePath, path);
            if (f.delete()) deleteEmptyParents(f);
        }
    }

    private void deleteEmptyParents(File file) {
        File root = new File(savePath).getAbsoluteFile();
        for (File d = file.getAbsoluteFile().getParentFile(); d != null && !d.equals(root); d = d.getParentFile()) {
            String[] left = d.list();
            if (left == null || left.length > 0 || !d.delete()) return;
        }
    }
}
