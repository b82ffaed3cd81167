package app.cache;

import android.content.Context;
import android.provider.Settings;

import java.util.concurrent.Callable;

/** Loads a value from the context; kind 0 is the device's Android id. Other kinds load nothing. */
public final class ContextLoader implements Callable<String> {
    public final Context context;
    public final int kind;

    public ContextLoader(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public String call() {
        if (context == null || kind != 0) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
