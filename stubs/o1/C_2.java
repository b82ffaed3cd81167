// Stand-in for the ad SDK's entry point: start always succeeds and tells its callback on the main
// thread; ne() reports whether it has started.
package o1;

import A1.l_2;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class C_2 {
    public static final C_2 a = new C_2();

    private volatile boolean started;

    private C_2() {
    }

    public boolean ne() {
        return started;
    }

    public void yb(Context context, l_2 config, B_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null || config == null) {
                callback.fail(4000, "no context or config");
                return;
            }
            started = true;
            callback.success();
        });
    }
}
