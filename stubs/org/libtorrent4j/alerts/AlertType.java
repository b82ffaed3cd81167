// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): the alert kinds the stand-in engine posts, with their type ids.
package org.libtorrent4j.alerts;

public enum AlertType {
    METADATA_RECEIVED(44), METADATA_FAILED(43), TORRENT_ERROR(64), PEER_ERROR(22),
    SAVE_RESUME_DATA(37), SAVE_RESUME_DATA_FAILED(38), FASTRESUME_REJECTED(53);

    private final int swig;

    AlertType(int swig) {
        this.swig = swig;
    }

    public int swig() {
        return swig;
    }
}
