// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): a metadata failure (the stand-in never posts one: an unknown magnet simply gets no metadata).
package org.libtorrent4j.alerts;

import org.libtorrent4j.ErrorCode;

public final class MetadataFailedAlert extends AbstractAlert<Object> {
    private final ErrorCode error;

    public MetadataFailedAlert(ErrorCode error, String message) {
        super(AlertType.METADATA_FAILED, message);
        this.error = error;
    }

    public ErrorCode getError() {
        return error;
    }
}
