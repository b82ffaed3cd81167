// Stand-in for media3's DefaultMediaSourceFactory (Google's repository only): plain, the player
// stand-in loads nothing through it.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
    }
}
