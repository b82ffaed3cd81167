package app.aidl;

import android.os.IInterface;

/** A binder interface of this app's AIDL helpers. */
public interface RemoteInterface extends IInterface {
}
