// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): the common part of its alerts (kind and message).
package org.libtorrent4j.alerts;

public abstract class AbstractAlert<T> implements Alert<T> {
    private final AlertType type;
    private final String message;

    protected AbstractAlert(AlertType type, String message) {
        this.type = type;
        this.message = message;
    }

    @Override
    public AlertType type() {
        return type;
    }

    @Override
    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
