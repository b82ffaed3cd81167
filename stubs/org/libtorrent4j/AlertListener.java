// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): receives the engine's alerts of the listed types (null = all).
package org.libtorrent4j;

import org.libtorrent4j.alerts.Alert;

public interface AlertListener {
    int[] types();

    void alert(Alert<?> alert);
}
