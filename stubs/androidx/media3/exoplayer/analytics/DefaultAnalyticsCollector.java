// Stand-in for media3's DefaultAnalyticsCollector (Google's repository only): the helper TaskRunner
// case 4 forwards to; plain, it does nothing.
package androidx.media3.exoplayer.analytics;

public final class DefaultAnalyticsCollector {
    public static void R(DefaultAnalyticsCollector collector) {
    }
}
