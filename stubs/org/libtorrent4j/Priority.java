// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): file and piece priorities, lowest first (IGNORE = don't download).
package org.libtorrent4j;

public enum Priority {
    IGNORE, LOW, DEFAULT, SIX, TOP_PRIORITY
}
