// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): the local swarm folder (-Dlibtorrent4j.standin.swarm) and piece I/O.
package org.libtorrent4j;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * .torrent files in the folder named by -Dlibtorrent4j.standin.swarm, found by the SHA-1 of their bencoded info
 * dictionary, with their content beside them; pieces are read, SHA-1 checked and written.
 */
final class StandinSwarm {
    static final String PROPERTY = "libtorrent4j.standin.swarm";

    private static final Map<String, Object[]> CACHE = new HashMap<>();

    private StandinSwarm() {
    }

    /** The metadata whose v1 info-hash is the given lowercase hex, or null when the swarm has none. */
    static synchronized Meta find(String v1Hex) {
        String dirName = System.getProperty(PROPERTY);
        if (dirName == null || dirName.isEmpty()) return null;
        File[] files = new File(dirName).listFiles((d, n) -> n.endsWith(".torrent"));
        if (files == null) return null;
        Arrays.sort(files);
        for (File f : files) {
            String key = f.getAbsolutePath();
            Object[] cached = CACHE.get(key);
            if (cached == null || (Long) cached[0] != f.lastModified() || (Long) cached[1] != f.length()) {
                Meta meta;
                try {
                    meta = parse(Files.readAllBytes(f.toPath()), f.getAbsoluteFile().getParentFile());
                } catch (IOException | RuntimeException e) {
                    meta = null;
                }
                cached = new Object[] {f.lastModified(), f.length(), meta};
                CACHE.put(key, cached);
            }
            Meta meta = (Meta) cached[2];
            if (meta != null && meta.infoHash.equals(v1Hex)) return meta;
        }
        return null;
    }

    static Meta parse(byte[] torrent, File root) {
        StandinBencode decoder = StandinBencode.decoder(torrent);
        Map<?, ?> top = (Map<?, ?>) decoder.decodeAll();
        Map<?, ?> info = (Map<?, ?>) top.get("info");
        if (info == null) throw new IllegalArgumentException("no info dictionary");
        Meta m = new Meta();
        m.root = root;
        m.infoHash = hex(sha1(Arrays.copyOfRange(torrent, decoder.infoStart, decoder.infoEnd)));
        m.name = StandinBencode.str(info.get("name"));
        m.pieceLength = ((Long) info.get("piece length")).intValue();
        byte[] pieces = (byte[]) info.get("pieces");
        if (m.name == null || m.pieceLength <= 0 || pieces.length % 20 != 0) throw new IllegalArgumentException("bad info");
        List<String> paths = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        List<Boolean> pads = new ArrayList<>();
        if (info.get("length") != null) {
            paths.add(m.name);
            sizes.add((Long) info.get("length"));
            pads.add(false);
        } else {
            for (Object o : (List<?>) info.get("files")) {
                Map<?, ?> file = (Map<?, ?>) o;
                StringBuilder path = new StringBuilder(m.name);
                for (Object part : (List<?>) file.get("path")) path.append('/').append(StandinBencode.str(part));
                String attr = StandinBencode.str(file.get("attr"));
                paths.add(path.toString());
                sizes.add((Long) file.get("length"));
                pads.add(attr != null && attr.indexOf('p') >= 0);
            }
        }
        int n = paths.size();
        m.paths = paths.toArray(new String[0]);
        m.sizes = new long[n];
        m.offsets = new long[n];
        m.pad = new boolean[n];
        long offset = 0;
        for (int i = 0; i < n; i++) {
            m.sizes[i] = sizes.get(i);
            m.offsets[i] = offset;
            m.pad[i] = pads.get(i);
            offset += m.sizes[i];
        }
        m.totalSize = offset;
        m.numPieces = pieces.length / 20;
        if (m.numPieces != (int) ((offset + m.pieceLength - 1) / m.pieceLength)) throw new IllegalArgumentException("piece count mismatch");
        m.hashes = new byte[m.numPieces][];
        for (int p = 0; p < m.numPieces; p++) m.hashes[p] = Arrays.copyOfRange(pieces, p * 20, p * 20 + 20);
        return m;
    }

    static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** A torrent's metadata (v1 info dictionary); file paths start with the torrent name for multi-file torrents. */
    static final class Meta {
        File root;
        String infoHash;
        String name;
        int pieceLength;
        int numPieces;
        long totalSize;
        String[] paths;
        long[] sizes;
        long[] offsets;
        boolean[] pad;
        byte[][] hashes;

        int pieceSize(int piece) {
            return (int) Math.min(pieceLength, totalSize - (long) piece * pieceLength);
        }

        /** Reads a piece from the files under dir (pad files read as zeros); null if missing, short or failing its hash. */
        byte[] readPiece(File dir, int piece) {
            long start = (long) piece * pieceLength;
            byte[] buf = new byte[pieceSize(piece)];
            try {
                for (int i = 0; i < paths.length; i++) {
                    long from = Math.max(start, offsets[i]);
                    long to = Math.min(start + buf.length, offsets[i] + sizes[i]);
                    if (from >= to || pad[i]) continue;
                    File f = new File(dir, paths[i]);
                    if (!f.isFile()) return null;
                    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                        raf.seek(from - offsets[i]);
                        raf.readFully(buf, (int) (from - start), (int) (to - from));
                    }
                }
            } catch (IOException e) {
                return null;
            }
            return Arrays.equals(sha1(buf), hashes[piece]) ? buf : null;
        }

        /** Writes a piece into the files under dir; wanted files are created at their full (sparse) size. */
        void writePiece(File dir, int piece, byte[] data, boolean[] wanted) throws IOException {
            long start = (long) piece * pieceLength;
            for (int i = 0; i < paths.length; i++) {
                long from = Math.max(start, offsets[i]);
                long to = Math.min(start + data.length, offsets[i] + sizes[i]);
                if (from >= to || pad[i]) continue;
                try (RandomAccessFile raf = open(dir, i, wanted[i])) {
                    raf.seek(from - offsets[i]);
                    raf.write(data, (int) (from - start), (int) (to - from));
                }
            }
        }

        RandomAccessFile open(File dir, int file, boolean fullSize) throws IOException {
            File f = new File(dir, paths[file]);
            File parent = f.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            if (fullSize && raf.length() < sizes[file]) raf.setLength(sizes[file]);
            return raf;
        }
    }
}
