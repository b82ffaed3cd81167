// Stand-in for media3's PositionHolder (Google's repository only): where an extractor asks the
// caller to continue reading after RESULT_SEEK.
package androidx.media3.extractor;

public final class PositionHolder {
    public long position;
}
