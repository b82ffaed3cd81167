// Stand-in for the ad SDK's early setup before start: the stand-in has nothing to prepare.
package com.lorradex.mr;

import android.content.Context;

public final class gi {
    private gi() {
    }

    public static void yb(Context context) {
    }
}
