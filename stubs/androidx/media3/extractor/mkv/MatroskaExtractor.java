// Stand-in for media3's MatroskaExtractor (Google's repository only): a small real Matroska/WebM
// reader that walks the EBML elements, reports the tracks and hands text-track samples on.
package androidx.media3.extractor.mkv;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike media3's MatroskaExtractor, this stub gives video and audio tracks no sample MIME type,
 * keeps no Cues, reports every file as unseekable and never returns RESULT_SEEK.
 */
public final class MatroskaExtractor implements Extractor {
    private static final int ID_EBML = 0x1A45DFA3;
    private static final int ID_SEGMENT = 0x18538067;
    private static final int ID_INFO = 0x1549A966;
    private static final int ID_TIMECODE_SCALE = 0x2AD7B1;
    private static final int ID_TRACKS = 0x1654AE6B;
    private static final int ID_TRACK_ENTRY = 0xAE;
    private static final int ID_TRACK_NUMBER = 0xD7;
    private static final int ID_TRACK_TYPE = 0x83;
    private static final int ID_CODEC_ID = 0x86;
    private static final int ID_LANGUAGE = 0x22B59C;
    private static final int ID_NAME = 0x536E;
    private static final int ID_FLAG_FORCED = 0x55AA;
    private static final int ID_CLUSTER = 0x1F43B675;
    private static final int ID_CLUSTER_TIMECODE = 0xE7;
    private static final int ID_BLOCK_GROUP = 0xA0;
    private static final int ID_BLOCK = 0xA1;
    private static final int ID_SIMPLE_BLOCK = 0xA3;

    private static final long END_OF_INPUT = Long.MIN_VALUE;
    private static final long UNKNOWN_SIZE = -1;

    /** Sample MIME types of the subtitle codecs; a subtitle track with another codec is not reported. */
    private static final Map<String, String> SUBTITLE_CODECS = Map.of(
            "S_TEXT/UTF8", MimeTypes.APPLICATION_SUBRIP,
            "S_TEXT/ASS", MimeTypes.TEXT_SSA,
            "S_TEXT/SSA", MimeTypes.TEXT_SSA,
            "S_TEXT/WEBVTT", MimeTypes.TEXT_VTT,
            "S_HDMV/PGS", "application/pgs",
            "S_VOBSUB", "application/vobsub",
            "S_DVBSUB", "application/dvbsubs");

    private final byte[] scratch = new byte[8];
    /** Master elements entered and not yet left, innermost first: {id, end position}. */
    private final ArrayDeque<long[]> openElements = new ArrayDeque<>();
    private final List<Track> tracks = new ArrayList<>();
    private final Map<Long, TrackOutput> textOutputs = new HashMap<>();
    private ExtractorOutput output;
    private Track currentTrack;
    private int varintLength;
    private long timecodeScale = 1_000_000;
    private long clusterTimecode;

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        // media3 searches the opening bytes of the input for the EBML id; this stub accepts the
        // file only when the id starts at its first byte.
        return input.peekFully(scratch, 0, 4, true) && readBigEndian(scratch, 4) == ID_EBML;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    /** Reads one element: enters a master element, or reads or skips a leaf. */
    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        long id = readVarint(input, true, true);
        if (id == END_OF_INPUT) {
            return RESULT_END_OF_INPUT;
        }
        long size = readVarint(input, false, false);
        switch ((int) id) {
            case ID_TRACK_ENTRY:
                currentTrack = new Track();
                // fall through
            case ID_SEGMENT:
            case ID_INFO:
            case ID_TRACKS:
            case ID_CLUSTER:
            case ID_BLOCK_GROUP:
                openElements.push(new long[] {id, size == UNKNOWN_SIZE ? Long.MAX_VALUE : input.getPosition() + size});
                break;
            case ID_TIMECODE_SCALE:
                timecodeScale = readUnsigned(input, size);
                break;
            case ID_CLUSTER_TIMECODE:
                clusterTimecode = readUnsigned(input, size);
                break;
            case ID_SIMPLE_BLOCK:
            case ID_BLOCK:
                readBlock(input, size);
                break;
            default:
                if (currentTrack != null && readTrackField(input, (int) id, size)) {
                    break;
                }
                skip(input, size);
        }
        while (!openElements.isEmpty() && openElements.peek()[1] <= input.getPosition()) {
            endMasterElement((int) openElements.pop()[0]);
        }
        return RESULT_CONTINUE;
    }

    private boolean readTrackField(ExtractorInput input, int id, long size) throws IOException {
        switch (id) {
            case ID_TRACK_NUMBER:
                currentTrack.number = readUnsigned(input, size);
                return true;
            case ID_TRACK_TYPE:
                currentTrack.type = (int) readUnsigned(input, size);
                return true;
            case ID_CODEC_ID:
                currentTrack.codecId = readString(input, size);
                return true;
            case ID_LANGUAGE:
                currentTrack.language = readString(input, size);
                return true;
            case ID_NAME:
                currentTrack.name = readString(input, size);
                return true;
            case ID_FLAG_FORCED:
                currentTrack.forced = readUnsigned(input, size) != 0;
                return true;
            default:
                return false;
        }
    }

    private void endMasterElement(int id) {
        if (id == ID_TRACK_ENTRY) {
            tracks.add(currentTrack);
            currentTrack = null;
        } else if (id == ID_TRACKS) {
            // Every track is reported at once, as media3 does, so all have a format before any sample.
            for (Track track : tracks) {
                String subtitleMimeType = SUBTITLE_CODECS.get(track.codecId);
                int type = track.type == 1 ? C.TRACK_TYPE_VIDEO : track.type == 2 ? C.TRACK_TYPE_AUDIO
                        : track.type == 0x11 ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_UNKNOWN;
                if (type == C.TRACK_TYPE_TEXT && subtitleMimeType == null) {
                    continue;
                }
                TrackOutput trackOutput = output.track((int) track.number, type);
                // media3 also sets a sample MIME type from the codec for video and audio tracks;
                // here only a subtitle track gets one, and every other track's is null.
                trackOutput.format(new Format.Builder()
                        .setId(Long.toString(track.number))
                        .setSampleMimeType(subtitleMimeType)
                        .setLanguage(track.language)
                        .setLabel(track.name)
                        .setSelectionFlags(track.forced ? C.SELECTION_FLAG_FORCED : 0)
                        .build());
                if (type == C.TRACK_TYPE_TEXT) {
                    textOutputs.put(track.number, trackOutput);
                }
            }
            output.endTracks();
            // media3 builds a seekable map from the Cues when the file has them; this stub always
            // reports an unseekable stream.
            output.seekMap(new SeekMap.Unseekable());
        }
    }

    /** A Block or SimpleBlock: track number, 16-bit time relative to the cluster, flags, data. */
    private void readBlock(ExtractorInput input, long size) throws IOException {
        long trackNumber = readVarint(input, false, false);
        input.readFully(scratch, 0, 3, false);
        long dataSize = size - varintLength - 3;
        TrackOutput trackOutput = textOutputs.get(trackNumber);
        boolean laced = (scratch[2] & 0x06) != 0;
        // media3 splits a laced block into its frames; this stub skips any laced block whole.
        if (trackOutput == null || laced) {
            skip(input, dataSize);
            return;
        }
        long timeUs = (clusterTimecode + (short) readBigEndian(scratch, 2)) * timecodeScale / 1000;
        int left = (int) dataSize;
        while (left > 0) {
            left -= trackOutput.sampleData(input, left, false);
        }
        // media3 rewrites SubRip and SSA samples with an end time taken from BlockDuration before
        // output; here the raw block bytes are output unchanged, and every sample is marked a key
        // frame.
        trackOutput.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, (int) dataSize, 0, null);
    }

    /** An EBML variable-length integer; an id keeps its length marker; all value bits set is an unknown size. */
    private long readVarint(ExtractorInput input, boolean isId, boolean allowEndOfInput) throws IOException {
        if (!input.readFully(scratch, 0, 1, allowEndOfInput)) {
            return END_OF_INPUT;
        }
        int first = scratch[0] & 0xFF;
        if (first == 0) {
            throw new IOException("invalid EBML variable-length integer");
        }
        varintLength = Integer.numberOfLeadingZeros(first) - 23;
        input.readFully(scratch, 1, varintLength - 1, false);
        int mask = 0xFF >> varintLength;
        long value = isId ? first : first & mask;
        boolean allOnes = (first & mask) == mask;
        for (int i = 1; i < varintLength; i++) {
            value = (value << 8) | (scratch[i] & 0xFF);
            allOnes &= scratch[i] == (byte) 0xFF;
        }
        return !isId && allOnes ? UNKNOWN_SIZE : value;
    }

    private long readUnsigned(ExtractorInput input, long size) throws IOException {
        input.readFully(scratch, 0, (int) size, false);
        return readBigEndian(scratch, (int) size);
    }

    private static String readString(ExtractorInput input, long size) throws IOException {
        byte[] bytes = new byte[(int) size];
        input.readFully(bytes, 0, bytes.length, false);
        int length = bytes.length;
        while (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }

    private static long readBigEndian(byte[] bytes, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    private static void skip(ExtractorInput input, long size) throws IOException {
        if (size == UNKNOWN_SIZE) {
            throw new IOException("unknown size for an element that is not a container");
        }
        for (long left = size; left > 0; ) {
            int step = (int) Math.min(left, Integer.MAX_VALUE);
            input.skipFully(step);
            left -= step;
        }
    }

    private static final class Track {
        long number;
        int type;
        String codecId = "";
        String language = "eng";
        String name;
        boolean forced;
    }
}
