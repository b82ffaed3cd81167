/*
 * Runs one libtorrent4j session and keeps the task table that the download, metadata and streaming
 * helpers share. start() builds a tuned settings pack and restores any saved session state. It
 * then starts the session, hands it to MetadataResolution and DownloadManager, and starts one
 * scheduler thread. That thread runs TaskRunner and a maintenance pass every 500 ms. stop() clears
 * the shared fields so those passes go idle, fails pending metadata waiters and closes the local
 * stream server, then pauses, saves and removes torrents and stops the session on a background
 * thread.
 */
package com.pririnex.cwkj.torrent

import android.util.Log
import app.bridge.DispatchFunction
import app.concurrent.NamedThreadFactory
import app.concurrent.TaskRunner
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.libtorrent4j.LibTorrent
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.swig.settings_pack

/**
 * sessionManager is null before start() and after stop(), so the code reads it into a local once
 * and checks that local before use.
 */
internal class TorrentSession(
    downloadDir: File,
    sessionDir: File,
    statistics: (Int, Int) -> Unit
) {
    @Volatile internal var eventSink: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Set by start() and cleared first thing in stop(); the tick and checkDht copy it to a local
     * because stop() can null it between reads.
     */
    @JvmField @Volatile var sessionManager: SessionManager? = null
    @Volatile private var scheduler: ScheduledExecutorService? = null
    /**
     * Time of the last logDhtStats output; starting at 0 lets the first call log at once.
     */
    @Volatile private var lastStatsTime = 0L
    /**
     * Set only when start() finds the session running; the maintenance pass skips checkDht until a
     * minute after it.
     */
    @JvmField @Volatile var startTime = 0L
    /**
     * lastDhtCheckTime gates node-count checks, dhtFailureCount counts consecutive checks with too
     * few nodes, and lastDhtRebuildTime keeps rebuilds at least 30 minutes apart; start() resets
     * all three.
     */
    @Volatile private var lastDhtCheckTime = 0L; private var dhtFailureCount = 0; private var lastDhtRebuildTime = 0L
    /**
     * start() returns early while this is true; stop() sets it false, and the tick and checkDht
     * then do nothing.
     */
    @Volatile internal var running = false
    @Volatile internal var kernelVersion: String? = null
    @Volatile internal var libtorrentVersion: String? = null
    /**
     * Read only inside start(), so a change applies from the next session start.
     */
    @Volatile internal var peerOutboundEncryption = PeerOutboundEncryption.FORCED
    /**
     * Keyed by task id, as getTask shows; stop() clears it after taking the active tasks it must
     * shut down.
     */
    internal val tasks = ConcurrentHashMap<String, TorrentTask>()
    /**
     * Pending metadata requests; stop() removes each one and fails it with
     * TorrentEngineUnavailableException.
     */
    internal val metadataWaiters = CopyOnWriteArrayList<MetadataWaiter>()
    /**
     * Bencoded session state that saveState writes through a sibling .tmp file and start() reads
     * back.
     */
    private val sessionStateFile = File(sessionDir, "session.state")
    @JvmField val downloadManager = DownloadManager(this, statistics, TorrentResumeStore(sessionDir))
    internal val localStreamServer = LocalStreamServer()
    /**
     * The callback casts the dispatched result to Boolean, so any other result type throws
     * ClassCastException.
     */
    @JvmField val metadataResolution = MetadataResolution(this, downloadDir) { infoHash -> DispatchFunction(3, this).invoke(infoHash) as Boolean }

    /**
     * Keeps only tasks with at least one selected index and returns a new list, so callers can
     * hold it while tasks changes.
     */
    fun getActiveTasks(): ArrayList<TorrentTask> = ArrayList(tasks.values.filter { it.selectedIndexes.isNotEmpty() })
    internal fun getTask(taskId: String): TorrentTask?{return tasks[taskId]
}

    /**
     * Logs at most once per 60 s. Speed is shown by integer division, so 5000 B/s shows as 4KB/s,
     * and each hash is cut to its first 8 characters.
     */
    fun logDhtStats(now: Long) { if (now - lastStatsTime >= 60_000L) { lastStatsTime = now; sessionManager?.let { s -> s.postDhtStats(); Log.i(
        "TorrentSession", "peer discovery: dht=${s.isDhtRunning()} dhtNodes=${s.dhtNodes()} tasks=${tasks.size} | ${tasks.values.joinToString(" "){t->"${t.infoHash.take(8)} seeds=${t.activeSeeds}/${t.activePeers} dlp=${t.speed/1024}KB/s"}}"
    ) } } }

    // The DHT health check only runs once ten minutes have passed since the session started.
    fun checkDht(now: Long) { val s = sessionManager
        ?: return; if (!running) return; if (!s.isDhtRunning()) { runCatching { s.startDht() }.onSuccess { Log.i("TorrentSession", "dht restarted: was stopped") }.onFailure { Log.w("TorrentSession", "dht restart failed", it) }; return }; if (now - lastDhtCheckTime < 600_000L) return; val nodes = s.dhtNodes(); if (nodes >= 16) { dhtFailureCount = 0; return }
        // Reached only while the DHT is running, after the gate, with fewer than 16 nodes. After 5
        // such checks, and at least 30 minutes since the last rebuild, the DHT is stopped and
        // restarted. Every task is then re-announced, and an announce failure for one handle is
        // ignored. lastDhtRebuildTime starts at 0, so the first rebuild is not delayed. Reaching
        // 16 or more nodes resets the count.
        dhtFailureCount++; if (dhtFailureCount >= 5 && now - lastDhtRebuildTime >= 1_800_000L) { lastDhtRebuildTime = now; dhtFailureCount = 0; runCatching { s.stopDht(); s.startDht() }.onSuccess { Log.i("TorrentSession", "dht rebuilt: nodes=$nodes -> restarted"); for (t in tasks.values) s.find(Sha1Hash.parseHex(t.infoHash))?.let { h -> runCatching { h.forceDHTAnnounce() } } }.onFailure { Log.w("TorrentSession", "dht rebuild failed", it) } } }

    @Synchronized fun saveState(s: SessionManager) { val sessionState = sessionStateFile; val bencoded = runCatching { s.saveState() }.getOrElse { Log.w(
        "TorrentSession", "save session state failed", it
    ); return }; if (bencoded == null || bencoded.isEmpty()) return; try { val dir = sessionState.parentFile; if (dir != null && !dir.exists() && !dir.mkdirs()) {
    Log.w("TorrentSession", "session state directory unavailable"); return
    }; val temporaryFile = File(sessionState.parentFile, "${sessionState.name}.tmp"); temporaryFile.writeBytes(bencoded); if (sessionState.exists() && !sessionState.delete()) { Log.w("TorrentSession", "old session state not replaced"); return }; temporaryFile.renameTo(sessionState); Log.i("TorrentSession", "session state saved: ${bencoded.size}B") } catch (e: Exception) { Log.w(
        "TorrentSession", "write session state failed", e
    ) } }

    /**
     * Ignored while running. Every setting below is fixed before the session starts, so none of
     * them change for a live session.
     */
    fun start() { if (running) return; val settings = SettingsPack()
        settings.setDhtBootstrapNodes("dht.transmissionbt.com:6881,dht.libtorrent.org:25401,router.bittorrent.com:6881,router.utorrent.com:6881,dht.aelitis.com:6881"); settings.setEnableDht(true); settings.setEnableLsd(true); settings.connectionsLimit(600); settings.activeDhtLimit(256); settings.setBoolean(settings_pack.bool_types.announce_to_all_trackers.swigValue(), true); settings.setBoolean(settings_pack.bool_types.announce_to_all_tiers.swigValue(), true); settings.setBoolean(settings_pack.bool_types.allow_multiple_connections_per_ip.swigValue(), true); settings.activeLimit(24); settings.activeDownloads(12); settings.activeSeeds(12); settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), true); settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), true); settings.setInteger(MIXED_MODE_ALGORITHM, 1)
        // Defaults are read before each override only so the log lines below can show old->new
        // values.
        val outEnc = settings.getInteger(OUT_ENC_POLICY)
        val inEnc = settings.getInteger(IN_ENC_POLICY)
        // FORCED makes outbound peer links require encryption; PLAINTEXT_FALLBACK allows it but
        // accepts plaintext.
        settings.setInteger(
            OUT_ENC_POLICY, when (peerOutboundEncryption) {
            PeerOutboundEncryption.FORCED -> settings_pack.enc_policy.pe_forced.swigValue()
            PeerOutboundEncryption.PLAINTEXT_FALLBACK -> settings_pack.enc_policy.pe_enabled.swigValue()
        }
        )
        // Inbound links accept either mode, and pe_both allows both RC4 and plaintext once
        // encryption is agreed.
        settings.setInteger(IN_ENC_POLICY, settings_pack.enc_policy.pe_enabled.swigValue())
        settings.setInteger(ALLOWED_ENC_LEVEL, settings_pack.enc_level.pe_both.swigValue())
        val connectionSpeed = settings.getInteger(CONNECTION_SPEED)
        settings.setInteger(CONNECTION_SPEED, 60)
        val requestTimeout = settings.getInteger(REQUEST_TIMEOUT)
        settings.setInteger(REQUEST_TIMEOUT, 10)
        val pieceTimeout = settings.getInteger(settings_pack.int_types.piece_timeout.swigValue())
        settings.setInteger(settings_pack.int_types.piece_timeout.swigValue(), 10)
        val defaultRequestQueue = settings.getInteger(MAX_ALLOWED_IN_REQUEST_QUEUE)
        val defaultRequestsPerPeer = settings.getInteger(MAX_OUT_REQUEST_QUEUE)
        // Raises the incoming request queue limit to 2000 and the outgoing per-peer request queue
        // to 1500.
        settings.setInteger(
            MAX_ALLOWED_IN_REQUEST_QUEUE, 2000
        ); settings.setInteger(MAX_OUT_REQUEST_QUEUE, 1500)
        val peerConnectTimeout = settings.getInteger(PEER_CONNECT_TIMEOUT)
        settings.setInteger(PEER_CONNECT_TIMEOUT, 10)
        val hashingThreads = settings.getInteger(HASHING_THREADS)
        settings.setInteger(HASHING_THREADS, 2)
        val listenInterfaces = settings.getString(LISTEN_INTERFACES)
        // Listens on port 6881 on every IPv4 and IPv6 interface.
        settings.setString(
            LISTEN_INTERFACES, "0.0.0.0:6881,[::]:6881"
        )
        Log.i(
            "TorrentSession",
            "peer pickup: enc=$outEnc/$inEnc->${settings.getInteger(OUT_ENC_POLICY)}/${settings.getInteger(IN_ENC_POLICY)} " + "connectionSpeed=$connectionSpeed->60 requestTimeout=$requestTimeout" +
                    "s->10s",
        )
        Log.i("TorrentSession", "piece timeout: $pieceTimeout" + "s->10" + "s",)
        Log.i(
            "TorrentSession",
            "throughput: requestQueue=${defaultRequestQueue}/${defaultRequestsPerPeer}" +
                    "->2000/1500" + " peerConnectTimeout=${peerConnectTimeout}s" + "->10s hashingThreads=${hashingThreads}->2" + " listen='${listenInterfaces}'->'0.0.0.0:6881,[::]:6881'",
        ); Log.i(
            "TorrentSession",
            "metadata size limit: kernelDefault=${settings.getMaxMetadataSize()} -> 33554432"
        ); settings.setMaxMetadataSize(33554432)
        val sessionState = sessionStateFile
        // A missing, empty or unreadable file gives null, and the session then starts fresh.
        val savedState = if (sessionState.isFile) {
            try { sessionState.readBytes().takeIf { it.isNotEmpty() } } catch (e: Exception) { Log.w(
                "TorrentSession", "read session state failed", e
            ); null }
        } else null
        // The saved state is loaded first and the fresh settings are set on top, so saved settings
        // never override them. State that cannot be parsed is dropped for plain
        // SessionParams(settings).
        val params = savedState?.let { state ->
            runCatching { SessionParams(state).also { it.setSettings(settings) } }.getOrElse { Log.w(
                "TorrentSession", "saved session state discarded", it
            ); SessionParams(settings) }
        } ?: SessionParams(settings); params.setPosixDiskIO(); val session = SessionManager();
        session.start(params);
        // This listener only logs the four listed alert types and changes no state.
        session.addListener(object : org.libtorrent4j.AlertListener { override fun types(): IntArray = intArrayOf(org.libtorrent4j.alerts.AlertType.METADATA_RECEIVED.swig(), org.libtorrent4j.alerts.AlertType.METADATA_FAILED.swig(), org.libtorrent4j.alerts.AlertType.TORRENT_ERROR.swig(), org.libtorrent4j.alerts.AlertType.PEER_ERROR.swig())
            override fun alert(alert: org.libtorrent4j.alerts.Alert<*>) { when (alert) {
            is org.libtorrent4j.alerts.MetadataReceivedAlert -> Log.i("TorrentSession", "kernel alert: metadata received: ${alert.message()}")
            is org.libtorrent4j.alerts.MetadataFailedAlert -> Log.w("TorrentSession", "kernel alert: metadata failed: ${alert.message()} cause=${alert.error}")
            is org.libtorrent4j.alerts.TorrentErrorAlert -> Log.w("TorrentSession", "kernel alert: torrent error: ${alert.message()} cause=${alert.error()}")
            is org.libtorrent4j.alerts.PeerErrorAlert -> Log.i("TorrentSession", "kernel alert: peer error: ${alert.message()} cause=${alert.error()}")
        }
        }
        });
        // The session must be stored and passed to both helpers before any tick runs, since the
        // ticks read it from these fields.
        sessionManager = session; metadataResolution.session = session; downloadManager.session = session; session.addListener(downloadManager.resumeDataListener);
        // running comes from the session itself. Setting lastDhtCheckTime to now holds back
        // node-count checks for ten minutes. Both periodic jobs share one thread, so they never
        // overlap each other.
        kernelVersion = LibTorrent.version(); libtorrentVersion = LibTorrent.libtorrent4jVersion(); running = session.isRunning(); if (running) { lastDhtCheckTime = System.currentTimeMillis(); dhtFailureCount = 0; lastDhtRebuildTime = 0L; if (!session.isDhtRunning()) session.startDht(); startTime = System.currentTimeMillis(); val executor = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(3))
        // The maintenance tick: metadata waiters, task sync (events, notifier), DHT checks.
        executor.scheduleWithFixedDelay(TaskRunner(3, this), 500, 500, TimeUnit.MILLISECONDS); executor.scheduleWithFixedDelay({
            // Copies sessionManager and rechecks running on every tick, so once stop() clears them
            // the remaining runs do nothing.
            val s = sessionManager; val now = System.currentTimeMillis(); if (s != null && running) {
                // State is saved on every tick while any task exists, which means every 500 ms
                // plus the time the tick itself takes.
                s.postTorrentUpdates(); logDhtStats(now); if (now - startTime > 60_000L) checkDht(now); if (running && tasks.isNotEmpty()) saveState(s)
            }
        }, 500, 500, TimeUnit.MILLISECONDS); scheduler = executor }; val appliedSettings = session.settings(); Log.i("TorrentSession", "listen config: '${appliedSettings.getString(LISTEN_INTERFACES)}'"); Log.i("TorrentSession", "kernel tuning baseline: aio_threads=${appliedSettings.getInteger(settings_pack.int_types.aio_threads.swigValue())} choking_algorithm=${appliedSettings.getInteger(settings_pack.int_types.choking_algorithm.swigValue())} seed_choking_algorithm=${appliedSettings.getInteger(settings_pack.int_types.seed_choking_algorithm.swigValue())} max_queued_disk_bytes=${appliedSettings.getInteger(settings_pack.int_types.max_queued_disk_bytes.swigValue())} unchoke_slots_limit=${appliedSettings.getInteger(settings_pack.int_types.unchoke_slots_limit.swigValue())} upload_rate_limit=${session.uploadRateLimit()} download_rate_limit=${session.downloadRateLimit()}")
        // dhtBootstrap is the count of comma-separated bootstrap hosts, which is 5 for the list
        // set above.
        Log.i("TorrentSession", "libtorrent session started: kernel=${kernelVersion ?: "unknown"} binding=${libtorrentVersion ?: "unknown"} running=$running diskIo=posix dht=${session.isDhtRunning()} dhtNodes=${session.dhtNodes()} dhtBootstrap=${"dht.transmissionbt.com:6881,dht.libtorrent.org:25401,router.bittorrent.com:6881,router.utorrent.com:6881,dht.aelitis.com:6881".split(",").size} nodes queue=limit${appliedSettings.activeLimit()}/downloads${appliedSettings.activeDownloads()}/seeds${appliedSettings.activeSeeds()} mixedMode=${appliedSettings.getInteger(
            MIXED_MODE_ALGORITHM
        )} enc=${appliedSettings.getInteger(OUT_ENC_POLICY)}/${appliedSettings.getInteger(IN_ENC_POLICY)} connSpeed=${appliedSettings.getInteger(
            CONNECTION_SPEED
        )} reqTimeout=${appliedSettings.getInteger(REQUEST_TIMEOUT)} upnp=${appliedSettings.getBoolean(
            ENABLE_UPNP
        )} natpmp=${appliedSettings.getBoolean(ENABLE_NATPMP)}") }

    /**
     * Fields are cleared before any slow work, so the ticks and checkDht stop using the session
     * while it is torn down. shutdownNow also interrupts a tick that is still running.
     */
    fun stop() { val session = sessionManager ?: return; sessionManager = null; running = false; kernelVersion = null; libtorrentVersion = null; scheduler?.shutdownNow(); scheduler = null
        // Under the server's own lock, the socket and thread fields are nulled before the close,
        // and the sources are dropped.
        synchronized(localStreamServer) { localStreamServer.serverSocket?.let { server -> localStreamServer.serverSocket = null; localStreamServer.thread?.interrupt(); localStreamServer.thread = null; runCatching { server.close() }; localStreamServer.sources.clear(); Log.i("LocalStream", "local stream server stopped") } }
        // Iterates a copy and removes each waiter before failing it, so none is failed twice.
        metadataResolution.session = null; val error =
        TorrentEngineUnavailableException("下载引擎不可用：" + "fetchMetadata"); for (waiter in metadataWaiters.toList()) { metadataWaiters.remove(waiter); waiter.fail(error) }
        // Completed and deleted tasks are left out. The list is taken before tasks is cleared, so
        // the background thread still knows what to pause.
        val activeTasks = downloadManager.torrentSession.getActiveTasks().filter { it.status != "completed" && it.status != "deleted" }; tasks.clear(); Thread(
            {
                // Runs on a daemon thread, so stop() returns without waiting. Tasks without a
                // handle are skipped. Each handle is paused, asked to save resume data, and
                // removed in reverse order. The session state is then saved and the session
                // stopped, and a failure in either is only logged.
                for (task in activeTasks.asReversed()) { val handle = session.find(Sha1Hash.parseHex(task.infoHash)) ?: continue; handle.pause(); runCatching { handle.saveResumeData() }.onFailure { Log.w("TorrentSession", "stop save fastresume failed: ${task.infoHash}", it) }; session.remove(handle) }; saveState(session); runCatching { session.stop() }.onFailure { Log.w("TorrentSession", "stop session failed", it) }
            }, "torrent-session-stop"
        ).apply { isDaemon = true; start() } }
    /**
     * Settings-pack keys resolved once; OUT_ENC_POLICY is internal so other classes can read the
     * outbound encryption setting.
     */
    companion object { private val MIXED_MODE_ALGORITHM = settings_pack.int_types.mixed_mode_algorithm.swigValue(); internal val OUT_ENC_POLICY = settings_pack.int_types.out_enc_policy.swigValue(); private val IN_ENC_POLICY = settings_pack.int_types.in_enc_policy.swigValue(); private val ALLOWED_ENC_LEVEL = settings_pack.int_types.allowed_enc_level.swigValue(); private val CONNECTION_SPEED = settings_pack.int_types.connection_speed.swigValue(); private val REQUEST_TIMEOUT = settings_pack.int_types.request_timeout.swigValue(); private val MAX_OUT_REQUEST_QUEUE = settings_pack.int_types.max_out_request_queue.swigValue(); private val MAX_ALLOWED_IN_REQUEST_QUEUE = settings_pack.int_types.max_allowed_in_request_queue.swigValue(); private val PEER_CONNECT_TIMEOUT = settings_pack.int_types.peer_connect_timeout.swigValue(); private val HASHING_THREADS = settings_pack.int_types.hashing_threads.swigValue(); private val LISTEN_INTERFACES = settings_pack.string_types.listen_interfaces.swigValue(); private val ENABLE_UPNP = settings_pack.bool_types.enable_upnp.swigValue(); private val ENABLE_NATPMP = settings_pack.bool_types.enable_natpmp.swigValue() }
}
