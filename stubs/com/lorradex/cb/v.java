// Stand-in for the ad SDK's live module: takes the live init extras; the stand-in has no live
// module to start with them.
package com.lorradex.cb;

import java.util.Map;

public final class v {
    private static final v INSTANCE = new v();

    private v() {
    }

    public static v yb() {
        return INSTANCE;
    }

    public void yb(Map<?, ?> liveInit) {
    }
}
