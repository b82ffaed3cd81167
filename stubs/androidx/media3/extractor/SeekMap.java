// Stand-in for media3's SeekMap (Google's repository only): what an extractor reports about
// seeking in the file it reads.
package androidx.media3.extractor;

public interface SeekMap {
    /** The duration of the stream in microseconds, or C.TIME_UNSET if unknown. */
    long getDurationUs();

    /** A stream that can only be read from the start. */
    final class Unseekable implements SeekMap {
        private final long durationUs;

        public Unseekable(long durationUs) {
            this.durationUs = durationUs;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }
    }
}
