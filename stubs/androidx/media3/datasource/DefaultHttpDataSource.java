// Stand-in for media3's DefaultHttpDataSource (Google's repository only): only its factory's
// settings, which the player stand-in keeps; it opens no connection.
package androidx.media3.datasource;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public int connectTimeoutMs = 8_000;
        public int readTimeoutMs = 8_000;

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }
    }
}
