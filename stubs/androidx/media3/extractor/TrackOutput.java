// Stand-in for media3's TrackOutput (Google's repository only): receives one track's format and
// its samples (bytes, then the sample's time and size).
package androidx.media3.extractor;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import java.io.IOException;

public interface TrackOutput {
    void format(Format format);

    /**
     * Reads up to length bytes of sample data from input; returns the count read, or
     * C.RESULT_END_OF_INPUT when allowEndOfInput and the input has ended.
     */
    int sampleData(DataReader input, int length, boolean allowEndOfInput) throws IOException;

    /** Ends a sample of size bytes that ended offset bytes before the last sample data passed. */
    void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData);

    /** Encryption data of a sample (never set by the stand-in's extractors). */
    final class CryptoData {
    }
}
