// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): the answer to saveResumeData(ONLY_IF_MODIFIED) when nothing changed since the last save.
package org.libtorrent4j.alerts;

public final class SaveResumeDataFailedAlert extends AbstractAlert<Object> {
    public SaveResumeDataFailedAlert(String message) {
        super(AlertType.SAVE_RESUME_DATA_FAILED, message);
    }
}
