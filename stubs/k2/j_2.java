// Stand-in for the ad SDK's context holder: keeps the application context it is given.
package k2;

import android.content.Context;

public final class j_2 {
    private static Context context;

    private j_2() {
    }

    public static void F(Context value) {
        context = value.getApplicationContext() != null ? value.getApplicationContext() : value;
    }

    public static Context y() {
        return context;
    }
}
