// Stand-in for media3's DrmSessionEventListener (Google's repository only): the helpers DispatchTask
// kinds 10 and up forward to; plain, they do nothing.
package androidx.media3.exoplayer.drm;

public interface DrmSessionEventListener {
    final class EventDispatcher {
        public static void d(EventDispatcher dispatcher, DrmSessionEventListener listener, Exception error) {
        }

        public static void f(EventDispatcher dispatcher, DrmSessionEventListener listener, KeyRequestInfo info) {
        }
    }
}
