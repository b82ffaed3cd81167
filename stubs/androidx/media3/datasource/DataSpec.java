// Stand-in for media3's DataSpec (Google's repository only): which bytes of a URI to read.
package androidx.media3.datasource;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    /** The byte count to read, or C.LENGTH_UNSET for all bytes to the end. */
    public final long length;

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }
}
