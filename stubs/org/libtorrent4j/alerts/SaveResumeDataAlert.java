// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): the answer to saveResumeData, carrying the torrent's state as add-torrent params.
package org.libtorrent4j.alerts;

import org.libtorrent4j.AddTorrentParams;

public final class SaveResumeDataAlert extends AbstractAlert<Object> {
    private final AddTorrentParams params;

    public SaveResumeDataAlert(AddTorrentParams params, String message) {
        super(AlertType.SAVE_RESUME_DATA, message);
        this.params = params;
    }

    public AddTorrentParams params() {
        return params;
    }
}
