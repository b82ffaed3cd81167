package app.identifier;

import android.content.Context;

/** Holds the application context for helpers that are handed none. */
public final class AppHolder {
    private static AppHolder instance;

    public final Context context;

    private AppHolder(Context context) {
        this.context = context;
    }

    /** The holder of the running application, found through the framework's ActivityThread. */
    public static synchronized AppHolder getInstance() {
        if (instance == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                instance = new AppHolder((Context) app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no running application", e);
            }
        }
        return instance;
    }
}
