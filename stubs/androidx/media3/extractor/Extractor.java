// Stand-in for media3's Extractor (Google's repository only): demuxes a container read through
// an ExtractorInput into an ExtractorOutput.
package androidx.media3.extractor;

import java.io.IOException;

public interface Extractor {
    int RESULT_CONTINUE = 0;
    int RESULT_SEEK = 1;
    int RESULT_END_OF_INPUT = -1;

    /** Peeks at the input; true if this extractor reads the container. */
    boolean sniff(ExtractorInput input) throws IOException;

    void init(ExtractorOutput output);

    /** Reads some of the input; returns RESULT_CONTINUE, RESULT_SEEK (position set) or RESULT_END_OF_INPUT. */
    int read(ExtractorInput input, PositionHolder seekPosition) throws IOException;
}
