// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): the native session; adding hands the params to the stand-in engine.
package org.libtorrent4j.swig;

import java.util.function.Consumer;

public final class session {
    private final Consumer<add_torrent_params> adder;

    public session(Consumer<add_torrent_params> adder) {
        this.adder = adder;
    }

    public void async_add_torrent(add_torrent_params params) {
        adder.accept(params);
    }
}
