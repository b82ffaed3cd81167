// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): an alert the stand-in engine posts to its listeners.
package org.libtorrent4j.alerts;

public interface Alert<T> {
    AlertType type();

    String message();
}
