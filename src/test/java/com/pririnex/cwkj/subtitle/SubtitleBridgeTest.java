package com.pririnex.cwkj.subtitle;

import static com.pririnex.cwkj.FlutterHost.args;
import static org.junit.Assert.assertEquals;

import com.pririnex.cwkj.FlutterHost;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleBridgeTest {
    private static final String CHANNEL = "com.pririnex.cwkj/subtitle";
    private static final String ASS_LINE = "0,0,Default,,0,0,0,,你好";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FlutterHost host;

    @Before
    public void start() {
        host = FlutterHost.start();
    }

    @After
    public void stop() {
        host.destroy();
    }

    @Test
    public void probeListsTheTextTracksAndExtractReturnsTheirCues() throws IOException {
        // Track 1 is video, so the text tracks' indices (0, 1) differ from their container numbers (2, 3).
        String path = mkv("two.mkv",
                el(0x1654AE6B, videoTrack(),
                        el(0xAE, uint(0xD7, 2), uint(0x83, 0x11), str(0x86, "S_TEXT/UTF8"), str(0x536E, "English")),
                        el(0xAE, uint(0xD7, 3), uint(0x83, 0x11), str(0x86, "S_TEXT/ASS"), str(0x22B59C, "chi"),
                                uint(0x55AA, 1))),
                el(0x1F43B675, uint(0xE7, 1000), block(0xA3, 2, 0, "Hello"), block(0xA3, 1, 0, "frame"),
                        block(0xA3, 3, 500, ASS_LINE), el(0xA0, block(0xA1, 2, 3000, "World"))));

        assertEquals(List.of(
                        track(0, "English", "eng", "application/x-subrip", false),
                        track(1, "", "chi", "text/x-ssa", true)),
                call("probeSubtitleTracks", args("path", path)).value);
        assertEquals(Map.of("mimeType", "application/x-subrip", "trackIndex", 0, "cues", List.of(
                        Map.of("startUs", 1_000_000, "endUs", 4_000_000, "text", "Hello"),
                        Map.of("startUs", 4_000_000, "endUs", 7_000_000, "text", "World"))),
                call("extractCues", args("path", path, "trackIndex", 0)).value);
        assertEquals(Map.of("mimeType", "text/x-ssa", "trackIndex", 1, "cues", List.of(
                        Map.of("startUs", 1_500_000, "endUs", 4_500_000, "text", ASS_LINE))),
                call("extractCues", args("path", path, "trackIndex", 1)).value);
    }

    @Test
    public void fileWithoutTextTracksMissingFileAndMissingPath() throws IOException {
        String path = mkv("video.mkv", el(0x1654AE6B, videoTrack()), el(0x1F43B675, uint(0xE7, 0), block(0xA3, 1, 0, "f")));
        assertEquals(List.of(), call("probeSubtitleTracks", args("path", path)).value);
        Map<String, Object> none = new java.util.HashMap<>(Map.of("cues", List.of(), "trackIndex", 0));
        none.put("mimeType", null);
        assertEquals(none, call("extractCues", args("path", path, "trackIndex", 0)).value);

        String missing = new File(tmp.getRoot(), "missing.mkv").getPath();
        assertEquals("SUBTITLE_PROBE_FAILED", call("probeSubtitleTracks", args("path", missing)).code);
        assertEquals("SUBTITLE_EXTRACT_FAILED", call("extractCues", args("path", missing, "trackIndex", 0)).code);
        assertEquals("INVALID_ARGUMENT", call("probeSubtitleTracks", args()).code);
        assertEquals("INVALID_ARGUMENT", call("extractCues", args("trackIndex", 0)).code);
    }

    private FlutterHost.Reply call(String method, Object arguments) {
        return host.await(host.call(CHANNEL, method, arguments));
    }

    private static Map<String, Object> track(int index, String title, String language, String mimeType, boolean forced) {
        return Map.of("index", index, "title", title, "language", language, "mimeType", mimeType,
                "isBitmap", false, "isForced", forced);
    }

    private String mkv(String name, byte[]... segmentChildren) throws IOException {
        File file = tmp.newFile(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(el(0x1A45DFA3, str(0x4282, "matroska")));
        out.write(el(0x18538067, concat(el(0x1549A966, uint(0x2AD7B1, 1_000_000)), concat(segmentChildren))));
        Files.write(file.toPath(), out.toByteArray());
        return file.getPath();
    }

    private static byte[] videoTrack() {
        return el(0xAE, uint(0xD7, 1), uint(0x83, 1), str(0x86, "V_VP9"));
    }

    /** A Block or SimpleBlock: track number, time relative to the cluster, no flags, the text. */
    private static byte[] block(int id, int track, int relativeTime, String text) {
        return el(id, new byte[] {(byte) (0x80 | track), (byte) (relativeTime >> 8), (byte) relativeTime, 0},
                text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] uint(int id, long value) {
        return el(id, ByteBuffer.allocate(8).putLong(value).array());
    }

    private static byte[] str(int id, String value) {
        return el(id, value.getBytes(StandardCharsets.UTF_8));
    }

    /** An EBML element: the id's bytes, the size as an 8-byte variable-length integer, the content. */
    private static byte[] el(int id, byte[]... children) {
        byte[] content = concat(children);
        ByteBuffer buffer = ByteBuffer.allocate(12 + content.length);
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((id >>> shift) != 0) {
                buffer.put((byte) (id >>> shift));
            }
        }
        buffer.putLong(0x0100000000000000L | content.length).put(content);
        return java.util.Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
