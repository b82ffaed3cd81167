// Stand-in for media3's Util (Google's repository only): the two helpers DispatchTask kinds 6 and 7
// forward to; plain, they do nothing.
package androidx.media3.common.util;

import concurrent.FutureTransform;
import concurrent.InputFuture;
import concurrent.OutputFuture;

public final class Util {
    private Util() {
    }

    public static void c(InputFuture input, OutputFuture output, FutureTransform transform) {
    }

    public static void a(OutputFuture output, Runnable runnable, Object value) {
    }
}
