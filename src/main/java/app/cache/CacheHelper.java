package app.cache;

import app.common.TradeLog;
import app.identifier.IdentifierClient;
import app.intent.IntentPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Values kept by key for a while. A value is served while it is younger than its expiry and its
 * identifier has not changed since ({@link IdentifierClient#notifyChange}); otherwise the loader runs,
 * waited for at most the timeout. A loader that finishes late still fills the cache.
 */
public final class CacheHelper {
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
    private static final ExecutorService LOADERS = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "app-cache-loader");
        thread.setDaemon(true);
        return thread;
    });

    private CacheHelper() {
    }

    private static final class Entry {
        final Object value;
        final long loadedAt;
        final int version;

        Entry(Object value, long loadedAt, int version) {
            this.value = value;
            this.loadedAt = loadedAt;
            this.version = version;
        }
    }

    /**
     * @param useCache      serve and keep cached values
     * @param staleOnFailure when the loader fails or times out, serve the expired value rather than null
     */
    public static Object fetchWithCache(int key, long expiry, TimeUnit expiryUnit, IdentifierClient client,
            Callable<?> loader, boolean useCache, long timeout, TimeUnit timeoutUnit, IntentPayload payload,
            boolean staleOnFailure) {
        Entry entry;
        synchronized (ENTRIES) {
            entry = ENTRIES.get(key);
        }
        long now = System.currentTimeMillis();
        int version = client.version();
        if (useCache && entry != null && entry.version == version
                && now - entry.loadedAt < expiryUnit.toMillis(expiry)) {
            return entry.value;
        }
        Future<?> future = LOADERS.submit(() -> {
            Object value = loader.call();
            if (useCache && value != null) {
                synchronized (ENTRIES) {
                    ENTRIES.put(key, new Entry(value, System.currentTimeMillis(), version));
                }
            }
            return value;
        });
        try {
            return future.get(timeout, timeoutUnit);
        } catch (ExecutionException e) {
            TradeLog.error(e.getCause());
        } catch (TimeoutException e) {
            TradeLog.debug("cache", "loader for " + key + " timed out");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return staleOnFailure && entry != null ? entry.value : null;
    }
}
