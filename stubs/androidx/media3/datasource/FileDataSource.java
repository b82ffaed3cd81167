// Stand-in for media3's FileDataSource (Google's repository only): reads a local file:// URI (or
// path) for real, from the DataSpec's position to its length or the end of the file.
package androidx.media3.datasource;

import androidx.media3.common.C;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements DataSource {
    private RandomAccessFile file;
    private long bytesRemaining;

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Failures here are plain IOExceptions, unlike media3, whose file source raises its own
        // FileDataSourceException carrying a playback error code.
        String path = dataSpec.uri.getPath();
        if (path == null) {
            throw new IOException("no file path in " + dataSpec.uri);
        }
        RandomAccessFile opened = new RandomAccessFile(new File(path), "r");
        if (dataSpec.position > opened.length()) {
            opened.close();
            throw new IOException("position beyond the end of " + path);
        }
        opened.seek(dataSpec.position);
        file = opened;
        long left = opened.length() - dataSpec.position;
        bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? left : Math.min(dataSpec.length, left);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int read = file.read(buffer, offset, (int) Math.min(length, bytesRemaining));
        if (read < 0) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRemaining -= read;
        return read;
    }

    @Override
    public void close() throws IOException {
        RandomAccessFile opened = file;
        file = null;
        if (opened != null) {
            opened.close();
        }
    }
}
