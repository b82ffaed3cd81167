package net.elvilio;

import java.io.IOException;
import java.util.Random;

import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;

/**
 * Writes WebSocket frames (RFC 6455, section 5.2) to {@link #sink}. A client masks every payload
 * with a fresh random key. Message bodies are staged in {@link #messageBuffer} by a
 * {@link MessageSink}; {@link #writerActive} is set while a message is being streamed.
 */
public final class FrameWriter {
    public final boolean isClient;
    public final BufferedSink sink;
    public final Buffer messageBuffer = new Buffer();
    public boolean writerActive;

    private final Random random;
    private final byte[] maskKey = new byte[4];
    private final Buffer.UnsafeCursor maskCursor = new Buffer.UnsafeCursor();

    public FrameWriter(boolean isClient, BufferedSink sink, Random random) {
        this.isClient = isClient;
        this.sink = sink;
        this.random = random;
    }

    /**
     * Moves {@code byteCount} bytes of {@link #messageBuffer} into one data frame. The first frame
     * of a message carries {@code opcode}, the others are continuation frames (opcode 0); the last
     * one has FIN set.
     */
    public synchronized void writeMessageFrame(long byteCount, int opcode, boolean firstFrame, boolean fin)
            throws IOException {
        Buffer payload = new Buffer();
        payload.write(messageBuffer, byteCount);
        writeFrame((firstFrame ? opcode : 0) | (fin ? 0x80 : 0), payload);
        sink.flush();
    }

    /** Writes a final control frame (close 8, ping 9, pong 10) of at most 125 bytes. */
    public synchronized void writeControlFrame(ByteString payload, int opcode) throws IOException {
        if (payload.size() > 125) {
            throw new IllegalArgumentException("Payload size must be less than or equal to 125");
        }
        writeFrame(0x80 | opcode, new Buffer().write(payload));
        sink.flush();
    }

    private void writeFrame(int b0, Buffer payload) throws IOException {
        long length = payload.size();
        int maskBit = isClient ? 0x80 : 0;
        sink.writeByte(b0);
        if (length <= 125) {
            sink.writeByte(maskBit | (int) length);
        } else if (length <= 0xffff) {
            sink.writeByte(maskBit | 126);
            sink.writeShort((int) length);
        } else {
            sink.writeByte(maskBit | 127);
            sink.writeLong(length);
        }
        if (isClient) {
            random.nextBytes(maskKey);
            sink.write(maskKey);
            if (length > 0) {
                payload.readAndWriteUnsafe(maskCursor);
                maskCursor.seek(0);
                WebSocketProtocol.applyMask(maskCursor, maskKey);
                maskCursor.close();
            }
        }
        sink.write(payload, length);
    }
}
