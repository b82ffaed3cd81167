package net.elvilio;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Random;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;

/**
 * One WebSocket over a source and a sink. {@link WebSocketTask} runs its reader loop
 * ({@link #processNextFrame}), cancels it, and sends its heartbeat pings through {@link #writer}.
 * The reader answers pings with pongs and a close frame with a close frame, and hands messages,
 * the close and failures to the {@link Listener}.
 */
public final class WebSocketConnection {

    /** Receives what the reader loop reads, and the failure that ends the connection. */
    public interface Listener {
        /** A whole message: opcode 1 (text) or 2 (binary), its frames joined. */
        void onMessage(int opcode, ByteString payload);

        void onClosed(CloseFrame frame);

        void onFailure(Exception error, Object response);
    }

    public final boolean isClient;
    public final BufferedSource source;
    public final FrameWriter writer;
    public final Listener listener;
    public final long pingIntervalMillis;

    public boolean failed;
    public boolean awaitingPong;
    public int sentPingCount;

    private final byte[] maskKey = new byte[4];
    private final Buffer.UnsafeCursor maskCursor = new Buffer.UnsafeCursor();

    public WebSocketConnection(boolean isClient, BufferedSource source, BufferedSink sink, Random random,
            long pingIntervalMillis, Listener listener) {
        this.isClient = isClient;
        this.source = source;
        this.writer = new FrameWriter(isClient, sink, random);
        this.pingIntervalMillis = pingIntervalMillis;
        this.listener = listener;
    }

    /**
     * Reads one control frame, or one whole message with the control frames between its frames.
     * Returns false once the peer's close frame was read or the connection failed.
     */
    public boolean processNextFrame() throws IOException {
        Buffer message = new Buffer();
        int messageOpcode = -1;
        while (true) {
            if (failed) return false;
            int b0 = source.readByte() & 0xff;
            int opcode = b0 & 0x0f;
            boolean fin = (b0 & 0x80) != 0;
            if ((b0 & 0x70) != 0) throw new ProtocolException("Reserved flags are unsupported.");
            int b1 = source.readByte() & 0xff;
            boolean masked = (b1 & 0x80) != 0;
            if (masked == isClient) {
                throw new ProtocolException(isClient
                        ? "Server-sent frames must not be masked."
                        : "Client-sent frames must be masked.");
            }
            long length = b1 & 0x7f;
            if (length == 126) {
                length = source.readShort() & 0xffffL;
            } else if (length == 127) {
                length = source.readLong();
                if (length < 0) throw new ProtocolException("Frame length too large: " + Long.toUnsignedString(length));
            }
            if (opcode >= 8 && (!fin || length > 125)) {
                throw new ProtocolException("Control frames must be final and at most 125 bytes.");
            }
            if (masked) source.readFully(maskKey);
            Buffer payload = new Buffer();
            source.readFully(payload, length);
            if (masked && length > 0) {
                payload.readAndWriteUnsafe(maskCursor);
                maskCursor.seek(0);
                WebSocketProtocol.applyMask(maskCursor, maskKey);
                maskCursor.close();
            }

            if (opcode >= 8) {
                if (!readControlFrame(opcode, payload)) return false;
                if (messageOpcode == -1) return true;
                continue;
            }
            if (opcode == 0) {
                if (messageOpcode == -1) throw new ProtocolException("Continuation frame without a message.");
            } else if (opcode == 1 || opcode == 2) {
                if (messageOpcode != -1) throw new ProtocolException("Expected continuation opcode. Got: " + opcode);
                messageOpcode = opcode;
            } else {
                throw new ProtocolException("Unknown opcode: " + opcode);
            }
            message.writeAll(payload);
            if (fin) {
                listener.onMessage(messageOpcode, message.readByteString());
                return true;
            }
        }
    }

    /** Answers one control frame; returns false when it was the peer's close. */
    private boolean readControlFrame(int opcode, Buffer payload) throws IOException {
        switch (opcode) {
            case 9:
                writer.writeControlFrame(payload.readByteString(), 10);
                return true;
            case 10:
                synchronized (this) {
                    awaitingPong = false;
                }
                return true;
            case 8: {
                int code = 1005;
                if (payload.size() == 1) throw new ProtocolException("Malformed close payload length of 1.");
                if (payload.size() > 0) {
                    code = payload.readShort() & 0xffff;
                    String problem = WebSocketProtocol.validateCloseCode(code);
                    if (problem != null) throw new ProtocolException(problem);
                }
                CloseFrame frame = new CloseFrame(payload.readByteString(), code);
                // The close is echoed with the peer's code; a close without a code is echoed empty.
                Buffer echo = new Buffer();
                if (code != 1005) echo.writeShort(code);
                writer.writeControlFrame(echo.readByteString(), 8);
                listener.onClosed(frame);
                return false;
            }
            default:
                throw new ProtocolException("Unknown control opcode: " + opcode);
        }
    }

    /** Fails the connection once: reports the error and closes the transport. */
    public void failWebSocket(Exception error, Object response) {
        synchronized (this) {
            if (failed) return;
            failed = true;
        }
        try {
            listener.onFailure(error, response);
        } finally {
            cancel();
        }
    }

    /** Closes the source and the sink; a reader blocked on them then stops with an IOException. */
    public void cancel() {
        try {
            source.close();
        } catch (IOException ignored) {
        }
        try {
            writer.sink.close();
        } catch (IOException ignored) {
        }
    }
}
