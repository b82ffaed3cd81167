package app.log;

import android.util.Log;

/** Logs a throwable that a task swallows. */
public final class ErrorLogger {
    private static final String TAG = "AppError";

    private ErrorLogger() {
    }

    public static void log(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
