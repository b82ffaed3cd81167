// Stand-in for media3's DefaultDataSource (Google's repository only): only its factory, which the
// player builder takes; plain, the player stand-in opens nothing through it.
package androidx.media3.datasource;

import android.content.Context;

public final class DefaultDataSource {
    private DefaultDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
        }
    }
}
