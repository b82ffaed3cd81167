/*
 * Holds a binder in a public field and returns it from asBinder.
 */
package app.aidl;

import android.os.IBinder;

public final class BinderProxy implements RemoteInterface {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
