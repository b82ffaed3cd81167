// Stand-in for media3's C (Google's repository only): the constants the app reads.
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;

    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    public static final int SELECTION_FLAG_FORCED = 1 << 1;

    public static final int BUFFER_FLAG_KEY_FRAME = 1;

    private C() {
    }
}
