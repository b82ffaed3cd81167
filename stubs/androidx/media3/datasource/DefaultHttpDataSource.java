// Stand-in for media3's DefaultHttpDataSource (Google's repository only): only its factory and the
// timeouts the app sets; plain, it opens no connection.
package androidx.media3.datasource;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            return this;
        }
    }
}
