// Stand-in for media3's MediaSource (Google's repository only): only its factory type, which the
// player builder takes.
package androidx.media3.exoplayer.source;

public interface MediaSource {
    interface Factory {
    }
}
