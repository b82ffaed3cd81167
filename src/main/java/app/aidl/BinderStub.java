/*
 * Abstract Binder subclass implementing RemoteInterface that exposes a public constant code of
 * zero.
 */
package app.aidl;

import android.os.Binder;

public abstract class BinderStub extends Binder implements RemoteInterface {
    public static final int defaultCode = 0;
}
