// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): an error value (0 = no error) with its message.
package org.libtorrent4j;

public final class ErrorCode {
    static final ErrorCode NONE = new ErrorCode(0, "Success");

    private final int value;
    private final String message;

    ErrorCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return value != 0;
    }

    @Override
    public String toString() {
        return message;
    }
}
