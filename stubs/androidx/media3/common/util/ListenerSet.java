// Stand-in for media3's ListenerSet (Google's repository only): named by a forwarding case only, so
// it holds nothing.
package androidx.media3.common.util;

public final class ListenerSet<T> {
}
