// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): how moveStorage treats files already at the target (always replaced).
package org.libtorrent4j;

public enum MoveFlags {
    ALWAYS_REPLACE_FILES
}
