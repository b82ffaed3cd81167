/*
 * Stores the tid and its client key in the app_tid shared preferences through one lazily created,
 * process-wide instance.
 */
package app.tracking;

import android.content.Context;

/** Keeps the tid and its client key that a page hands over (JsAction.handleTidAction). */
public final class EventTracker {
    static final String PREFS = "app_tid";
    private static EventTracker instance;

    private final Context context;

    private EventTracker(Context context) {
        // Keeps the application context, so no activity is held; the contexts passed to later
        // getInstance calls are ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker(context);
        }
        return instance;
    }

    /**
     * apply writes asynchronously, and a null value removes its key.
     */
    public void save(String tid, String clientKey) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("tid", tid).putString("client_key", clientKey).apply();
    }
}
