// Stand-in for the ad SDK's loaded reward video ad: remembers whether it has been shown and the
// show adapter that reports to the app's listener.
package com.lorradex.qt;

import java.util.function.Function;

public final class o_2 {
    boolean shown;
    Function<Object, Object> showEvents;

    /** The SDK hands its loaded ad over as a plain object; this takes it back. */
    public static o_2 yb(Object raw) {
        return (o_2) raw;
    }
}
