package net.elvilio;

import java.io.IOException;

import okio.Buffer;
import okio.Sink;
import okio.Timeout;

/**
 * Streams one WebSocket message's body into the {@link FrameWriter}'s buffer. {@code write} hands
 * complete segments on as frames, {@code flush} hands on everything buffered, and {@link #close}
 * writes the rest as the final frame. NOT thread-safe.
 */
public final class MessageSink implements Sink {

    public final FrameWriter writer;
    public int opcode;
    public boolean firstFrame;
    public boolean closed;

    /** Expected message length, or -1 when unknown. */
    public long contentLength;

    public MessageSink(FrameWriter writer) {
        this.writer = writer;
    }

    @Override
    public Timeout timeout() {
        return writer.sink.timeout();
    }

    @Override
    public void write(final Buffer source, final long count) throws IOException {
        final Buffer buffer = writer.messageBuffer;
        if (closed) throw new IOException("closed");
        buffer.write(source, count);
        // hold the bytes back while firstFrame is set and the buffer is within 8192 bytes of a known contentLength
        final boolean deferWrite = firstFrame && contentLength != -1 && buffer.size() > contentLength - 8192;
        final long complete = buffer.completeSegmentByteCount();
        // Only whole segments are sent here. A partial tail waits for the next write, flush or
        // close.
        if (complete > 0 && !deferWrite) {
            writer.writeMessageFrame(complete, opcode, firstFrame, false);
            // Only the first frame of a message carries the opcode. Continuation frames carry 0.
            firstFrame = false;
        }
    }

    @Override
    public void flush() throws IOException {
        if (closed) throw new IOException("closed");
        final long complete = writer.messageBuffer.size();
        writer.writeMessageFrame(complete, opcode, firstFrame, false);
        firstFrame = false;
    }

    @Override
    public void close() throws IOException {
        if (closed) throw new IOException("closed");
        final long size = writer.messageBuffer.size();
        writer.writeMessageFrame(size, opcode, firstFrame, true);
        // After close, every write, flush or close throws. Clearing writerActive releases the
        // writer for the next message.
        closed = true;
        writer.writerActive = false;
    }
}
