/*
 * Holds a WebSocket close code and its reason bytes; the constructor takes the reason first.
 */
package net.elvilio;

import okio.ByteString;

public final class CloseFrame {
    public final int code;
    public final ByteString reason;

    public CloseFrame(ByteString reason, int code) {
        this.code = code;
        this.reason = reason;
    }
}
