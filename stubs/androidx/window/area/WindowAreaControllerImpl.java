// Stand-in for androidx.window's WindowAreaControllerImpl (Google's repository only): the helpers
// TaskRunner cases 6 to 8 forward to; plain, they do nothing.
package androidx.window.area;

public final class WindowAreaControllerImpl {
    public static void b(WindowAreaPresentationSessionCallback callback) {
    }

    public static void a(WindowAreaSessionCallback callback) {
    }

    public static final class RearDisplaySessionConsumer {
        public static void b(RearDisplaySessionConsumer consumer) {
        }
    }
}
