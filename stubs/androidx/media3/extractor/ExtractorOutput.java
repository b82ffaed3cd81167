// Stand-in for media3's ExtractorOutput (Google's repository only): receives the tracks an
// extractor finds.
package androidx.media3.extractor;

public interface ExtractorOutput {
    /** Returns the output for the track with this id, of a C.TRACK_TYPE_* type. */
    TrackOutput track(int id, int type);

    /** Called once every track has been reported. */
    void endTracks();

    void seekMap(SeekMap seekMap);
}
