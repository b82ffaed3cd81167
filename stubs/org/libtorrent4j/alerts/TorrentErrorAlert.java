// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): posted when writing a piece to the save path fails.
package org.libtorrent4j.alerts;

import org.libtorrent4j.ErrorCode;

public final class TorrentErrorAlert extends AbstractAlert<Object> {
    private final ErrorCode error;

    public TorrentErrorAlert(ErrorCode error, String message) {
        super(AlertType.TORRENT_ERROR, message);
        this.error = error;
    }

    public ErrorCode error() {
        return error;
    }
}
