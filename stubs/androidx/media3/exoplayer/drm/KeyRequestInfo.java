// Stand-in for media3's KeyRequestInfo (Google's repository only): named by DispatchTask's last
// forwarding case only, so it holds nothing.
package androidx.media3.exoplayer.drm;

public final class KeyRequestInfo {
}
