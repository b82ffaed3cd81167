/*
 * Wraps one WebSocketConnection job in a Runnable that can be scheduled, with mode picking the
 * job. The reader loop calls processNextFrame until it returns false and turns any IOException
 * into failWebSocket. The ping job reads and updates the connection's ping state while holding the
 * connection's lock, then writes the frame after releasing it.
 */
package net.elvilio;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okio.ByteString;

/**
 * Runs one of a connection's background jobs, chosen by {@link #mode}: the reader loop, cancellation,
 * or (for any other mode) a heartbeat ping.
 */
public final class WebSocketTask implements Runnable {

    /** Reads frames until the reader loop stops. */
    static final int READER = 0;
    /** Cancels the connection. */
    static final int READER_CANCEL = 1;

    public final int mode;
    public final WebSocketConnection connection;

    public WebSocketTask(WebSocketConnection connection, int mode) {
        this.mode = mode;
        this.connection = connection;
    }

    @Override
    public void run() {
        switch (mode) {
            case READER: {
                try {
                    while (connection.processNextFrame()) {
                    }
                } catch (IOException e) {
                    connection.failWebSocket(e, null);
                }
                break;
            }

            case READER_CANCEL:
                connection.cancel();
                break;

            default: {
                FrameWriter writer;
                int failedPing;
                // A ping sent while awaitingPong is still set means the previous ping got no pong,
                // so that run fails the connection instead. For example, with three pings sent and
                // the last unanswered, failedPing is 3 and the message reports 2 successful
                // ping/pongs.
                synchronized (connection) {
                    // A connection that has already failed is left alone, and its counters are not
                    // touched.
                    if (connection.failed) return;
                    writer = connection.writer;
                    failedPing = connection.awaitingPong ? connection.sentPingCount : -1;
                    connection.sentPingCount++;
                    connection.awaitingPong = true;
                }
                if (failedPing != -1) {
                    connection.failWebSocket(new SocketTimeoutException(
                            "sent ping but didn't receive pong within " + connection.pingIntervalMillis
                                    + "ms (after " + (failedPing - 1) + " successful ping/pongs)"), null);
                } else {
                    // The frame is written outside the synchronized block, so a slow write does
                    // not hold the connection's lock.
                    try {
                        // opcode 9: ping
                        writer.writeControlFrame(ByteString.EMPTY, 9);
                    } catch (IOException e) {
                        connection.failWebSocket(e, null);
                    }
                }
                break;
            }
        }
    }
}
