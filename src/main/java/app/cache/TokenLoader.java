/*
 * A Callable that reads the stored trade token from ErrorLogger's shared preferences under
 * TRADE_TOKEN_KEY, fit to be a CacheHelper loader; with a null context it yields null.
 */
package app.cache;

import android.content.Context;

import app.intent.IntentPayload;
import app.storage.ErrorLogger;

import java.util.concurrent.Callable;

/** Loads the trade token that PayUtils.saveTradeToken stored. */
public final class TokenLoader implements Callable<String> {
    public final IntentPayload payload;
    public final Context context;

    public TokenLoader(IntentPayload payload, Context context) {
        this.payload = payload;
        this.context = context;
    }

    @Override
    public String call() {
        return ErrorLogger.getValue(payload, context, ErrorLogger.TRADE_TOKEN_KEY);
    }
}
