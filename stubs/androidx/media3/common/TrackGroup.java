// Stand-in for media3's TrackGroup (Google's repository only): formats of one type that a player
// can choose between.
package androidx.media3.common;

public final class TrackGroup {
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
