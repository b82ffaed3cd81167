package app.support;

import android.util.Log;

import app.intent.IntentPayload;

/** Logs a business error of the pay helpers. */
public final class BizLogger {
    private BizLogger() {
    }

    public static void logBizError(IntentPayload payload, String category, String name, Throwable t) {
        Log.w("AppBiz", category + "/" + name, t);
    }
}
