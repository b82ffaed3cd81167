// Stand-in for media3's DefaultExtractorInput (Google's repository only): reads a DataReader for
// real, keeping peeked bytes in a buffer until they are read.
package androidx.media3.extractor;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public final class DefaultExtractorInput implements ExtractorInput {
    private final DataReader reader;
    private long position;
    private byte[] peekBuffer = new byte[4096];
    /** Bytes held in peekBuffer (peeked but not yet read), and how far the peek has gone into them. */
    private int peekBufferLength;
    private int peekBufferPosition;

    /**
     * The length argument is ignored here, unlike media3, which keeps it as the stream length.
     */
    public DefaultExtractorInput(DataReader reader, long position, long length) {
        this.reader = reader;
        this.position = position;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int fromPeek = readFromPeekBuffer(buffer, offset, length);
        if (fromPeek > 0 || length == 0) {
            return fromPeek;
        }
        int read = reader.read(buffer, offset, length);
        if (read == C.RESULT_END_OF_INPUT) {
            return C.RESULT_END_OF_INPUT;
        }
        position += read;
        return read;
    }

    @Override
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        int done = 0;
        while (done < length) {
            int read = read(target, offset + done, length - done);
            if (read == C.RESULT_END_OF_INPUT) {
                if (allowEndOfInput && done == 0) {
                    return false;
                }
                throw new EOFException();
            }
            done += read;
        }
        return true;
    }

    @Override
    public void skipFully(int length) throws IOException {
        byte[] scratch = new byte[Math.min(length, 64 * 1024)];
        int left = length;
        while (left > 0) {
            int step = Math.min(left, scratch.length);
            readFully(scratch, 0, step, false);
            left -= step;
        }
    }

    @Override
    public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        int needed = peekBufferPosition + length;
        if (needed > peekBuffer.length) {
            peekBuffer = Arrays.copyOf(peekBuffer, Math.max(needed, peekBuffer.length * 2));
        }
        while (peekBufferLength < needed) {
            int read = reader.read(peekBuffer, peekBufferLength, needed - peekBufferLength);
            if (read == C.RESULT_END_OF_INPUT) {
                if (allowEndOfInput && peekBufferLength == peekBufferPosition) {
                    return false;
                }
                throw new EOFException();
            }
            peekBufferLength += read;
        }
        System.arraycopy(peekBuffer, peekBufferPosition, target, offset, length);
        peekBufferPosition += length;
        return true;
    }

    @Override
    public void resetPeekPosition() {
        peekBufferPosition = 0;
    }

    @Override
    public long getPosition() {
        return position;
    }

    private int readFromPeekBuffer(byte[] target, int offset, int length) {
        int count = Math.min(peekBufferLength, length);
        if (count == 0) {
            return 0;
        }
        System.arraycopy(peekBuffer, 0, target, offset, count);
        System.arraycopy(peekBuffer, count, peekBuffer, 0, peekBufferLength - count);
        peekBufferLength -= count;
        peekBufferPosition = Math.max(0, peekBufferPosition - count);
        position += count;
        return count;
    }
}
