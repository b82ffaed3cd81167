// Stand-in for media3's SeekMap (Google's repository only): what an extractor reports about
// seeking in the file it reads.
package androidx.media3.extractor;

public interface SeekMap {
    /** A stream that can only be read from the start. */
    final class Unseekable implements SeekMap {
    }
}
