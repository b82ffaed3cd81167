// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): the engine (no peers, sockets or DHT), ticking on a background thread.
package org.libtorrent4j;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.libtorrent4j.alerts.Alert;
import org.libtorrent4j.swig.add_torrent_params;
import org.libtorrent4j.swig.remove_flags_t;
import org.libtorrent4j.swig.session;
import org.libtorrent4j.swig.settings_pack;

/**
 * Every libtorrent4j.standin.tickMs (100) ms each torrent resolves its magnet from the local swarm folder and copies
 * up to libtorrent4j.standin.piecesPerTick (4) wanted pieces; then the queued alerts go to the listeners.
 */
public final class SessionManager {
    private final Object lock = new Object();
    private final Object dispatchLock = new Object();
    private final Map<String, StandinTorrent> torrents = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<AlertListener> listeners = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<Alert<?>> alerts = new ConcurrentLinkedQueue<>();
    private final session swig = new session(this::add);
    private settings_pack settings = new settings_pack();
    private volatile ScheduledExecutorService ticker;
    private volatile boolean running;
    private volatile boolean dht;
    private int piecesPerTick;

    public SessionManager() {
    }

    public void start(SessionParams params) {
        synchronized (lock) {
            if (running) return;
            settings = new settings_pack();
            SettingsPack.copy(params.settings(), settings);
            dht = settings.get_bool(settings_pack.bool_types.enable_dht.swigValue());
            piecesPerTick = Math.max(1, Integer.getInteger("libtorrent4j.standin.piecesPerTick", 4));
            long tickMs = Math.max(10, Integer.getInteger("libtorrent4j.standin.tickMs", 100));
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "libtorrent4j-standin");
                thread.setDaemon(true);
                return thread;
            });
            executor.scheduleWithFixedDelay(this::tick, tickMs, tickMs, TimeUnit.MILLISECONDS);
            ticker = executor;
            running = true;
        }
    }

    /** Stops the engine: pending alerts are still handed out, then every handle becomes invalid. */
    public void stop() {
        ScheduledExecutorService executor;
        synchronized (lock) {
            if (!running) return;
            running = false;
            dht = false;
            executor = ticker;
            ticker = null;
            for (StandinTorrent t : torrents.values()) t.removed = true;
            torrents.clear();
        }
        if (executor != null) executor.shutdownNow();
        dispatch();
    }

    public boolean isRunning() {
        return running;
    }

    public void addListener(AlertListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AlertListener listener) {
        listeners.remove(listener);
    }

    public boolean isDhtRunning() {
        return dht;
    }

    public void startDht() {
        if (running) dht = true;
    }

    public void stopDht() {
        dht = false;
    }

    /** No DHT, so no nodes. */
    public long dhtNodes() {
        return 0;
    }

    /** Nothing to post: the stand-in has no DHT. */
    public void postDhtStats() {
    }

    /** Nothing to post: statuses are read straight from the handles. */
    public void postTorrentUpdates() {
    }

    /** The session state: the settings set so far, bencoded. */
    public byte[] saveState() {
        synchronized (lock) {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("settings", SettingsPack.toMap(settings));
            return StandinBencode.encode(state);
        }
    }

    public SettingsPack settings() {
        synchronized (lock) {
            settings_pack copy = new settings_pack();
            SettingsPack.copy(settings, copy);
            return new SettingsPack(copy);
        }
    }

    /** Keeps what the pack sets; hosts and interfaces are only stored, no socket is opened. */
    public void applySettings(SettingsPack pack) {
        synchronized (lock) {
            SettingsPack.copy(pack.swig(), settings);
            int dhtKey = settings_pack.bool_types.enable_dht.swigValue();
            if (pack.swig().has_val(dhtKey)) dht = running && settings.get_bool(dhtKey);
        }
    }

    public int uploadRateLimit() {
        synchronized (lock) {
            return settings.get_int(settings_pack.int_types.upload_rate_limit.swigValue());
        }
    }

    public void uploadRateLimit(int limit) {
        synchronized (lock) {
            settings.set_int(settings_pack.int_types.upload_rate_limit.swigValue(), limit);
        }
    }

    public int downloadRateLimit() {
        synchronized (lock) {
            return settings.get_int(settings_pack.int_types.download_rate_limit.swigValue());
        }
    }

    public TorrentHandle find(Sha1Hash hash) {
        synchronized (lock) {
            StandinTorrent t = torrents.get(hash.toHex());
            return t == null ? null : new TorrentHandle(lock, t);
        }
    }

    public void remove(TorrentHandle handle) {
        remove(handle, remove_flags_t.from_int(0));
    }

    /** Removes the torrent at once; flag 1 (delete files) also deletes its files from the save path. */
    public void remove(TorrentHandle handle, remove_flags_t flags) {
        synchronized (lock) {
            StandinTorrent t = handle.t;
            if (t.removed) return;
            torrents.remove(t.hex);
            t.removed = true;
            if ((flags.to_int() & 1) != 0) t.deleteFiles();
        }
    }

    public session swig() {
        return swig;
    }

    /** The torrent is in the session (and found by find) as soon as this returns; a duplicate is ignored. */
    private void add(add_torrent_params params) {
        synchronized (lock) {
            if (!running) throw new IllegalStateException("session is not running");
            byte[] v1 = params.get_info_hash_v1();
            if (v1 == null) throw new IllegalArgumentException("the stand-in engine needs a v1 info-hash");
            String hex = new Sha1Hash(v1).toHex().toLowerCase(Locale.ROOT);
            if (!torrents.containsKey(hex)) torrents.put(hex, new StandinTorrent(this, hex, new AddTorrentParams(params)));
        }
    }

    void post(Alert<?> alert) {
        alerts.add(alert);
    }

    private void tick() {
        try {
            long now = System.currentTimeMillis();
            synchronized (lock) {
                for (StandinTorrent t : new ArrayList<>(torrents.values())) t.tick(now, piecesPerTick);
            }
            dispatch();
        } catch (Throwable e) {
            // A failing tick must not end the ticking.
            System.err.println("libtorrent4j stand-in: tick failed: " + e);
        }
    }

    private void dispatch() {
        synchronized (dispatchLock) {
            Alert<?> alert;
            while ((alert = alerts.poll()) != null) {
                int type = alert.type().swig();
                for (AlertListener listener : listeners) {
                    int[] types = listener.types();
                    boolean wanted = types == null;
                    if (types != null) for (int t : types) wanted |= t == type;
                    if (!wanted) continue;
                    try {
                        listener.alert(alert);
                    } catch (RuntimeException e) {
                        System.err.println("libtorrent4j stand-in: alert listener failed: " + e);
                    }
                }
            }
        }
    }
}
