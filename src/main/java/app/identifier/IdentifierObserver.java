/*
 * Content observer that, when the watched content changes, forwards the stored callback id to
 * IdentifierClient; if no client has been set, it logs an error instead.
 */
package app.identifier;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

public final class IdentifierObserver extends ContentObserver {
    public IdentifierClient client;
    public int callbackId;

    public IdentifierObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        // client is only checked for null here; the notification goes through a static method and
        // does not use the instance.
        if (this.client == null) {
            Log.e("VMS_IDLG_SDK_Observer", "mIdentifierIdClient is null");
        } else {
            IdentifierClient.notifyChange(this.callbackId);
        }
    }
}
