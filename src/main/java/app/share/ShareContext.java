package app.share;

import android.app.Activity;
import android.content.Context;

/** The context a share helper works in: the current activity, if any, and the application context. */
public class ShareContext {
    public Activity activity;
    public Context context;
}
