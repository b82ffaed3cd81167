// Stand-in for media3's AdsMediaSource (Google's repository only): the helper TaskRunner case 5
// forwards to; plain, it does nothing.
package androidx.media3.exoplayer.source.ads;

public final class AdsMediaSource {
    public static void d(AdsMediaSource source) {
    }
}
