// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): version strings that name the stand-in.
package org.libtorrent4j;

public final class LibTorrent {
    private LibTorrent() {
    }

    public static String version() {
        return "2.0-standin";
    }

    public static String libtorrent4jVersion() {
        return "2.1-standin";
    }
}
