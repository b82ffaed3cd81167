/*
 * Logs pay-helper messages under the one tag AppTrade: debug lines carry their own tag as a
 * prefix, and errors carry their stack trace.
 */
package app.common;

import android.util.Log;

/** Log of the pay helpers. */
public final class TradeLog {
    private static final String TAG = "AppTrade";

    private TradeLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(TAG, tag + ": " + message);
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
