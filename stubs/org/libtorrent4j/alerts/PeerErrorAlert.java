// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): a peer error (never posted: the stand-in has no peers).
package org.libtorrent4j.alerts;

import org.libtorrent4j.ErrorCode;

public final class PeerErrorAlert extends AbstractAlert<Object> {
    private final ErrorCode error;

    public PeerErrorAlert(ErrorCode error, String message) {
        super(AlertType.PEER_ERROR, message);
        this.error = error;
    }

    public ErrorCode error() {
        return error;
    }
}
