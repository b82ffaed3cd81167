/*
 * Builds a two-file torrent in a temporary folder, drives the torrent channel through a
 * FlutterHost against it, and checks the replies, the pushed events, the files on disk, the
 * status-bar notifications and a local HTTP stream. setUp writes movie.mp4 (40000 bytes) and
 * extra.txt (30000 bytes), hashes the joined bytes in 16384-byte pieces and bencodes the info
 * dictionary, which gives the info hash and the magnet. Each test calls channel methods through ok
 * or error and waits on the event list with awaitEvent. The host is started before each test and
 * destroyed after it.
 */
package com.pririnex.cwkj.torrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import com.pririnex.cwkj.FlutterHost;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The torrent channel as MainActivity wires it, on a local swarm made here. */
@RunWith(RobolectricTestRunner.class)
public class TorrentBridgeTest {
    private static final String CHANNEL = "com.pririnex.cwkj/torrent";
    /**
     * Piece length of the built torrent. The 70000 joined bytes give 5 pieces, starting at 0,
     * 16384, 32768, 49152 and 65536. movie.mp4 (bytes 0 to 39999) covers pieces 0 to 2, and
     * extra.txt covers pieces 2 to 4.
     */
    private static final int PIECE = 16384;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Seeded random bytes give the same content on every run, so downloaded files can be compared
     * byte for byte.
     */
    private final byte[] movie = bytes(40000, 1);
    private final byte[] extra = bytes(30000, 2);
    private FlutterHost host;
    private List<Object> events;
    private String hash;
    private String magnet;
    private String downloads;

    @Before
    public void setUp() throws Exception {
        File swarm = tmp.newFolder("swarm");
        File content = new File(swarm, "clip");
        content.mkdirs();
        Files.write(new File(content, "movie.mp4").toPath(), movie);
        Files.write(new File(content, "extra.txt").toPath(), extra);
        // The files are joined in the same order as the "files" list, because pieces cross file
        // boundaries: piece 2 holds the end of movie.mp4 and the start of extra.txt.
        byte[] all = new byte[movie.length + extra.length];
        System.arraycopy(movie, 0, all, 0, movie.length);
        System.arraycopy(extra, 0, all, movie.length, extra.length);
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        for (int at = 0; at < all.length; at += PIECE) {
            pieces.write(sha1(Arrays.copyOfRange(all, at, Math.min(all.length, at + PIECE))));
        }
        Map<String, Object> info = new TreeMap<>();
        info.put("name", "clip");
        info.put("piece length", PIECE);
        info.put("pieces", pieces.toByteArray());
        info.put("files", List.of(file("movie.mp4", movie.length), file("extra.txt", extra.length)));
        // The info hash is taken over these exact bytes. The same map goes under "info" in the
        // .torrent file, so the file's info dictionary encodes identically and gives the same
        // hash.
        byte[] infoBytes = bencode(info);
        Map<String, Object> torrent = new TreeMap<>();
        torrent.put("info", info);
        Files.write(new File(swarm, "clip.torrent").toPath(), bencode(torrent));
        // 40 lowercase hex digits. The tests also use this value as the taskId.
        hash = hex(sha1(infoBytes));
        magnet = "magnet:?xt=urn:btih:" + hash + "&dn=clip";
        downloads = tmp.newFolder("downloads").getAbsolutePath();
        // Set before FlutterHost.start, so the path is already in place when the channel is wired.
        System.setProperty("libtorrent4j.standin.swarm", swarm.getAbsolutePath());
        host = FlutterHost.start();
        // Collects every message on the events channel. awaitEvent scans it, and tests clear it so
        // they can wait for a fresh event of the same type.
        events = host.listen("com.pririnex.cwkj/torrent_events");
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void magnetResolvesDownloadsAndSeeds() throws Exception {
        Map<String, Object> added = ok("addMagnet", "magnet", magnet);
        assertEquals(hash, added.get("taskId"));
        assertEquals("clip", ok("fetchMetadata", "taskId", hash, "timeoutMs", 8000).get("name"));
        Map<String, Object> files = ok("getFiles", "taskId", hash);
        assertEquals(2, files.get("fileCount"));
        Map<?, ?> second = (Map<?, ?>) ((List<?>) files.get("files")).get(1);
        assertEquals("extra.txt", second.get("name"));
        // The offset of the second file equals the length of the first, 40000.
        assertEquals(40000L, ((Number) second.get("fileOffset")).longValue());

        // Only file 0 is selected, so completion needs movie.mp4 alone.
        ok("addTask", "magnet", magnet, "downloadPath", downloads, "selectedFileIndexes", List.of(0));
        Map<?, ?> done = awaitEvent("task_completed");
        assertEquals("completed", ((Map<?, ?>) done.get("snapshot")).get("status"));
        assertArrayEquals(movie, Files.readAllBytes(new File(downloads, "clip/movie.mp4").toPath()));

        Map<String, Object> seed = ok("seedTask", "magnet", magnet, "downloadPath", downloads, "selectedFileIndexes", List.of(0));
        assertEquals("completed", seed.get("status"));
        ok("unseedTask", "taskId", hash);

        // Seeding after a restart adds the finished files afresh; they count as completed in the
        // status-bar notification, which goes at 0/0.
        ok("shutdown");
        ok("initialize");
        ok("seedTask", "magnet", magnet, "downloadPath", downloads, "selectedFileIndexes", List.of(0));
        ShadowNotificationManager notifications = shadowOf(host.activity.getSystemService(NotificationManager.class));
        host.waitFor(() -> notifications.size() == 1, 30_000);
        // 40000 downloaded bytes is movie.mp4 alone, which shows the re-added task counts only the
        // selected file.
        assertEquals(40000L, ((Number) ok("getTaskSnapshot", "taskId", hash).get("downloadedBytes")).longValue());
        ok("removeTask", "taskId", hash);
        host.waitFor(() -> notifications.size() == 0, 30_000);
    }

    @Test
    public void streamingPrioritiesAndLocalStreamServeRanges() throws Exception {
        ok("addTask", "magnet", magnet, "downloadPath", downloads, "selectedFileIndexes", List.of(0));
        host.waitFor(() -> !((List<?>) ok("getTaskSnapshot", "taskId", hash).get("files")).isEmpty(), 30_000);

        // Position 20000 lies in piece 1 (bytes 16384 to 32767), and the event reports the play
        // window as piece 1 to piece 1.
        Map<String, Object> streaming = ok("prioritizeStreaming", "taskId", hash, "fileIndex", 0,
                "positionBytes", 20000, "lookaheadBytes", PIECE);
        assertEquals(hash, streaming.get("taskId"));
        Map<?, ?> applied = awaitEvent("piece_priority_applied");
        assertEquals(1, applied.get("playWindowFirst"));
        assertEquals(1, applied.get("playWindowLast"));

        // Priority 7 on the unselected file 1 also marks it selected, which is why extra.txt later
        // appears on disk.
        Map<String, Object> prioritized = ok("setFilePriority", "taskId", hash, "fileIndex", 1, "priority", 7);
        Map<?, ?> second = (Map<?, ?>) ((List<?>) prioritized.get("files")).get(1);
        assertEquals(7, second.get("priority"));
        assertEquals(true, second.get("selected"));

        Map<String, Object> stream = ok("openLocalStream", "taskId", hash, "fileIndex", 0);
        assertEquals(40000L, ((Number) stream.get("fileSizeBytes")).longValue());
        String url = (String) stream.get("streamUrl");
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/movie.mp4"));
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        // The range is inclusive, 100 to 20099, so 20000 bytes are expected: movie bytes 100 up to
        // but not including 20100.
        get.setRequestProperty("Range", "bytes=100-20099");
        assertEquals(206, get.getResponseCode());
        assertEquals("bytes 100-20099/40000", get.getHeaderField("Content-Range"));
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(movie, 100, 20100), in.readAllBytes());
        }
        // A URL with a token that was never opened gets 404, so the token, not just the path,
        // picks what is served.
        HttpURLConnection unknown = (HttpURLConnection) new URL(url.replace(
                (String) stream.get("streamToken"), "00ff")).openConnection();
        assertEquals(404, unknown.getResponseCode());

        host.waitFor(() -> new File(downloads, "clip/extra.txt").isFile()
                && Arrays.equals(extra, read(new File(downloads, "clip/extra.txt"))), 30_000);
        assertEquals("paused", ok("pauseTask", "taskId", hash).get("status"));
        assertEquals("downloading", ok("resumeTask", "taskId", hash).get("status"));
        // From position 30000 only 10000 bytes remain in the 40000-byte file, which is less than
        // maxBytes (1 MiB), so the reply is 10000.
        Map<String, Object> ahead = ok("streamBufferAhead", "taskId", hash, "fileIndex", 0,
                "positionBytes", 30000, "maxBytes", 1 << 20);
        assertEquals(10000L, ((Number) ahead.get("bufferAheadBytes")).longValue());
    }

    @Test
    public void skippedFileLeavesTheSelectionSoTheTaskCompletes() throws Exception {
        ok("addTask", "magnet", magnet, "downloadPath", downloads, "selectedFileIndexes", List.of(0));
        awaitEvent("task_completed");
        // Paused, so no piece of extra.txt arrives between selecting and skipping it.
        ok("pauseTask", "taskId", hash);
        // Selecting with 4 and then skipping with 0 shows that priority 0 clears "selected" again.
        ok("setFilePriority", "taskId", hash, "fileIndex", 1, "priority", 4);
        Map<?, ?> skipped = (Map<?, ?>) ((List<?>) ok("setFilePriority", "taskId", hash,
                "fileIndex", 1, "priority", 0).get("files")).get(1);
        assertEquals(false, skipped.get("selected"));
        // Cleared so that the later awaitEvent cannot match the first task_completed.
        events.clear();
        ok("resumeTask", "taskId", hash);
        ok("prioritizeStreaming", "taskId", hash, "fileIndex", 0, "positionBytes", 0, "lookaheadBytes", PIECE);
        ok("releaseStreaming", "taskId", hash);
        awaitEvent("task_completed");
        // The status must still be completed half a second later, so the streaming window must not
        // pull the skipped file back in.
        Thread.sleep(500);
        assertEquals("completed", ok("getTaskSnapshot", "taskId", hash).get("status"));
        // read gives an empty array for a missing file, so this holds whether extra.txt is absent
        // or only partly written.
        assertFalse(Arrays.equals(extra, read(new File(downloads, "clip/extra.txt"))));
    }

    @Test
    public void resumeDataSurvivesRestartAndGoesWithRemove() throws Exception {
        ok("addTask", "magnet", magnet, "downloadPath", downloads, "selectedFileIndexes", List.of(0));
        awaitEvent("task_completed");
        // Resume data is kept per task under the app's files directory, named by info hash.
        File resume = new File(host.activity.getFilesDir(), "torrent-resume/" + hash + ".resume");
        // The save requested on completion holds the 3 pieces of movie.mp4.
        host.waitFor(() -> {
            TorrentResumeData data = TorrentResumeData.Companion.fromBytes(read(resume));
            return data != null && data.countCompletedPieces() == 3;
        }, 30_000);
        // The modification time is kept so the test can see the file being written again after the
        // restart.
        long saved = resume.lastModified();

        // After shutdown and initialize the resume data is applied and events still arrive.
        ok("shutdown");
        assertEquals(true, ok("initialize").get("initialized"));
        events.clear();
        assertEquals(true, ok("addTask", "magnet", magnet, "downloadPath", downloads,
                "selectedFileIndexes", List.of(0)).get("resumed"));
        awaitEvent("task_completed");
        host.waitFor(() -> resume.lastModified() != saved, 30_000);

        // Removing with deleteFiles returns an empty map, and removes both the resume file and the
        // downloaded movie.
        assertTrue(ok("removeTask", "taskId", hash, "deleteFiles", true).isEmpty());
        assertFalse(resume.exists());
        assertFalse(new File(downloads, "clip/movie.mp4").exists());
        assertTrue(ok("getTaskSnapshot", "taskId", hash).isEmpty());

        // Every path is read back, also past 128 files, and the pieces after them stay in place.
        List<String> paths = new java.util.ArrayList<>();
        // 130 paths pass 128, which checks that the file count and the piece data after the paths
        // survive a round trip through toBytes and fromBytes.
        for (int i = 0; i < 130; i++) paths.add("clip/part" + i + ".bin");
        // The bitfield byte 0xA0 has two bits set, and countCompletedPieces must report those 2
        // after the 130 paths are read.
        TorrentResumeData many = TorrentResumeData.Companion.fromBytes(new TorrentResumeData(hash, downloads, "clip",
                paths, 3, PIECE, new byte[] {(byte) 0xA0}, new java.util.ArrayList<>(), List.of(), 40000L).toBytes());
        assertEquals(paths, many.getFilePaths());
        assertEquals(2, many.countCompletedPieces());
    }

    @Test
    public void peerDiscoveryTransferControlsAndStreamTokens() throws Exception {
        ok("addTask", "magnet", magnet, "downloadPath", downloads, "selectedFileIndexes", List.of(0));
        awaitEvent("task_completed");
        // Extra trackers set later reach the torrent at the next reannounce.
        int trackers = ((Number) ok("parseDiagnostics", "taskId", hash).get("trackers")).intValue();
        ok("setPeerDiscovery", "outgoingEncryption", "plaintext_fallback", "extraTrackers", List.of("udp://extra.invalid:1/announce"));
        ok("forceReannounce", "taskId", hash);
        assertEquals(trackers + 1, ((Number) ok("parseDiagnostics", "taskId", hash).get("trackers")).intValue());
        ok("setPeerDiscovery", "extraTrackers", List.of());
        assertTrue(ok("setPeerTransportUtp", "utpEnabled", false).isEmpty());
        // With no utpEnabled argument the call is rejected, while the call above with the argument
        // succeeds with an empty map.
        assertEquals("INVALID_ARGUMENT", error("setPeerTransportUtp"));
        assertTrue(ok("setSessionUploadLimit", "uploadLimitBytesPerSecond", 1000).isEmpty());
        assertTrue(ok("setTransferLimits", "taskId", hash, "downloadLimitBytesPerSecond", -1, "uploadLimitBytesPerSecond", 1).isEmpty());
        assertTrue(ok("boostTransfer", "taskId", hash).isEmpty());
        assertTrue(ok("recheckTask", "taskId", hash).isEmpty());

        // Index 5 is past the last piece (pieces run 0 to 4), so it is rejected, and 4 is
        // accepted.
        assertEquals("INVALID_ARGUMENT", error("setPiecePriority", "taskId", hash, "pieceIndex", 5, "priority", 7));
        ok("setPiecePriority", "taskId", hash, "pieceIndex", 4, "priority", 7);
        assertEquals(4, awaitEvent("piece_priority_applied").get("pieceIndex"));
        ok("prioritizeStreaming", "taskId", hash, "fileIndex", 0, "positionBytes", 0, "lookaheadBytes", PIECE);
        assertEquals(hash, ok("releaseStreaming", "taskId", hash).get("taskId"));

        // HEAD has headers only; a closed token is no longer served.
        Map<String, Object> stream = ok("openLocalStream", "taskId", hash, "fileIndex", 0);
        HttpURLConnection head = (HttpURLConnection) new URL((String) stream.get("streamUrl")).openConnection();
        head.setRequestMethod("HEAD");
        assertEquals(200, head.getResponseCode());
        assertEquals(40000L, head.getContentLengthLong());
        ok("closeLocalStream", "streamToken", stream.get("streamToken"));
        // After closeLocalStream the same URL gets 404.
        assertEquals(404, ((HttpURLConnection) new URL((String) stream.get("streamUrl")).openConnection()).getResponseCode());
    }

    @Test
    public void badArgumentsUnknownTasksAndUnmatchedMagnetsGiveErrorCodes() {
        assertEquals("INVALID_ARGUMENT", error("addTask", "downloadPath", downloads, "selectedFileIndexes", List.of(0)));
        assertEquals("INVALID_ARGUMENT", error("addTask", "magnet", magnet, "downloadPath", downloads));
        // An unknown method name gives INVALID_ARGUMENT, the same code as a missing argument.
        assertEquals("INVALID_ARGUMENT", error("noSuchMethod"));
        assertEquals("TORRENT_NOT_FOUND", error("pauseTask", "taskId", "feed"));
        assertEquals("TORRENT_NOT_FOUND", error("fetchMetadata", "taskId", "feed"));

        // This hash matches nothing in the swarm, so metadata never arrives. getFiles fails at
        // once, and fetchMetadata with timeoutMs 0 times out.
        String unmatched = "0123456789abcdef0123456789abcdef01234567";
        ok("addMagnet", "magnet", "magnet:?xt=urn:btih:" + unmatched);
        assertEquals("TORRENT_METADATA_FAILED", error("getFiles", "taskId", unmatched));
        assertEquals("TORRENT_METADATA_TIMEOUT", error("fetchMetadata", "taskId", unmatched, "timeoutMs", 0));

        // After shutdown the engine reports itself uninitialized, and task calls give
        // TORRENT_ENGINE_UNAVAILABLE.
        ok("shutdown");
        assertEquals(false, ok("getEngineStatus").get("initialized"));
        assertEquals("TORRENT_ENGINE_UNAVAILABLE", error("getFiles", "taskId", hash));
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private Map<String, Object> ok(String method, Object... args) {
        // Fails the test on any error code, and puts the method name and the reply in the message.
        // Success replies are treated as maps.
        FlutterHost.Reply reply = host.await(host.call(CHANNEL, method, FlutterHost.args(args)));
        assertNull(method + ": " + reply, reply.code);
        return (Map<String, Object>) reply.value;
    }

    private String error(String method, Object... args) {
        // Returns only the error code, or null when the call succeeded.
        return host.await(host.call(CHANNEL, method, FlutterHost.args(args))).code;
    }

    private Map<?, ?> awaitEvent(String type) {
        // A one-slot array lets the lambda hand the matching event back out.
        Map<?, ?>[] found = new Map<?, ?>[1];
        host.waitFor(() -> {
            // The scan runs under the list's monitor while events may still be arriving.
            synchronized (events) {
                for (Object e : events) {
                    if (e instanceof Map && type.equals(((Map<?, ?>) e).get("type"))) {
                        found[0] = (Map<?, ?>) e;
                        return true;
                    }
                }
            }
            return false;
        }, 30_000);
        // Every awaited event must carry this test's info hash as its taskId.
        assertEquals(hash, found[0].get("taskId"));
        return found[0];
    }

    /**
     * Any read failure, including a missing file, gives an empty array, so callers can compare
     * without handling exceptions.
     */
    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * A multi-file entry: "path" is a list of path parts, here one name.
     */
    private static Map<String, Object> file(String name, int length) {
        Map<String, Object> f = new TreeMap<>();
        f.put("length", length);
        f.put("path", List.of(name));
        return f;
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff keeps negative bytes from printing as sign-extended values, so each
        // byte is two hex digits.
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] bencode(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(o, out);
        return out.toByteArray();
    }

    /**
     * Encodes the bencode forms. A Number becomes i<n>e, so 16384 gives i16384e. A String (as
     * UTF-8) or a byte[] becomes <length>:<bytes>, so "clip" gives 4:clip. A List becomes l...e,
     * and anything else is cast to a Map and written as d...e.
     */
    private static void encode(Object o, ByteArrayOutputStream out) {
        if (o instanceof Number) {
            out.writeBytes(("i" + o + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (o instanceof String || o instanceof byte[]) {
            byte[] b = o instanceof String ? ((String) o).getBytes(StandardCharsets.UTF_8) : (byte[]) o;
            out.writeBytes((b.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(b);
        } else if (o instanceof List) {
            out.write('l');
            for (Object item : (List<?>) o) encode(item, out);
            out.write('e');
        } else {
            out.write('d');
            // Copying into a TreeMap writes keys in sorted order, which bencoded dictionaries
            // need. For example "piece length" comes before "pieces" because a space sorts before
            // 's'.
            for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) o).entrySet()) {
                encode(e.getKey(), out);
                encode(e.getValue(), out);
            }
            out.write('e');
        }
    }
}
