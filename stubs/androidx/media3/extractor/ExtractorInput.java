// Stand-in for media3's ExtractorInput (Google's repository only): a positioned byte input with a
// peek position ahead of the read position.
package androidx.media3.extractor;

import androidx.media3.common.DataReader;
import java.io.IOException;

public interface ExtractorInput extends DataReader {
    /** Reads length bytes; false if the input ended before the first byte and allowEndOfInput. */
    boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException;

    void skipFully(int length) throws IOException;

    /** Peeks length bytes from the peek position; false if the input ended first and allowEndOfInput. */
    boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException;

    void resetPeekPosition();

    long getPosition();
}
