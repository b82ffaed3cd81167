package app.storage;

import android.content.Context;

import app.identifier.IdentifierClient;
import app.intent.IntentPayload;

/** Keeps the pay helpers' small values (such as the trade token) in shared preferences. */
public final class ErrorLogger {
    static final String PREFS = "app_pay_prefs";
    /** The key PayUtils.saveTradeToken stores the trade token under. */
    public static final String TRADE_TOKEN_KEY = "pref_trade_token";
    /** The identifier PayUtils.fetchValue caches the stored trade token under. */
    private static final int TRADE_TOKEN_IDENTIFIER = 12;

    private ErrorLogger() {
    }

    public static void putValue(IntentPayload payload, Context context, String key, String value) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        // A newly saved trade token makes the cached one stale.
        if (TRADE_TOKEN_KEY.equals(key)) IdentifierClient.notifyChange(TRADE_TOKEN_IDENTIFIER);
    }

    public static String getValue(IntentPayload payload, Context context, String key) {
        if (context == null) return null;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }
}
