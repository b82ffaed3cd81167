// Stand-in for media3's DataSource (Google's repository only): a reader opened on a DataSpec.
package androidx.media3.datasource;

import androidx.media3.common.DataReader;
import java.io.IOException;

public interface DataSource extends DataReader {
    /** Opens the source; returns the number of bytes that can be read (C.LENGTH_UNSET if unknown). */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    /** Makes data sources; handed to the player's media source factory. */
    interface Factory {
    }
}
