/*
 * Runs the app's torrent downloads on a libtorrent session and returns each result as a map for
 * the bridge layer. initialize must succeed first, because addTask, openLocalStream and
 * getDiagnostics all start with ensureAvailable, which needs both the initialized flag and a
 * running session. Tasks are kept in the session's task map under the lowercase v1 info hash.
 * addTask creates or updates a task there, and the other task calls look tasks up by id. Streaming
 * goes through one loopback HTTP server, started on first use and shared by all tasks, with each
 * opened file registered under a random token.
 */
package com.pririnex.cwkj.torrent

import android.util.Log
import app.bridge.DispatchFunction
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.FileStorage
import org.libtorrent4j.InfoHash
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentStatus
import org.libtorrent4j.swig.settings_pack
import org.libtorrent4j.swig.torrent_flags_t
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.util.Locale

/** Kotlin 侧统一引擎入口。 */
class TorrentEngine(
  metadataRoot: File,
  resumeRoot: File,
  statistics: (activeTasks: Int, completedTasks: Int) -> Unit,
) {
  /**
   * Built here but not started; start or initialize must run before it reports running.
   */
  internal val session = TorrentSession(metadataRoot, resumeRoot, statistics)
  /**
   * Volatile because shutdown clears it under the lock while other threads may read it without the
   * lock.
   */
  @Volatile internal var listener: TorrentEventListener? = null
  /**
   * Written only inside the synchronized initialize and shutdown, but ensureAvailable and
   * getEngineInfo read it without the lock, so volatile makes the latest value visible to them.
   */
  @Volatile internal var initialized = false
    private set

  fun start() = initialize()

  /** Session event sink: hands each task event to the listening bridge (DispatchFunction kind 1). */
  fun dispatchEvent(event: Map<String, Any?>) {
    DispatchFunction(1, this).invoke(event)
  }

  @Synchronized
  fun initialize() {
    // Repeated calls do nothing once the session is up. After shutdown the flag is false again, so
    // the engine can be restarted.
    if (initialized) return
    Log.i(TAG, "initializing torrent engine (backend=libtorrent)")
    try {
      session.start()
      // Takes the session's own running flag rather than assuming start worked. If it is false,
      // the engine stays unavailable and every task call throws.
      initialized = session.running
      if (initialized) {
        Log.i(
          TAG,
          "engine initialized: libtorrent=${session.kernelVersion} binding=${session.libtorrentVersion}"
        )
      } else {
        Log.w(TAG, "libtorrent session did not start")
      }
    } catch (e: LinkageError) {
      // A missing or incompatible native library shows up as LinkageError, which is not an
      // Exception. Catching it keeps the app alive with initialized left false.
      Log.e(TAG, "libtorrent native library unavailable", e)
    } catch (e: RuntimeException) {
      Log.e(TAG, "libtorrent session failed to start", e)
    }
  }

  /** 关闭引擎，释放 libtorrent session。 */
  @Synchronized
  fun shutdown() {
    // The flag is cleared after stopping, so ensureAvailable rejects task calls from here on until
    // initialize runs again.
    session.stop()
    initialized = false
    listener = null
  }

  /** 返回引擎状态与当前平台能力。 */
  fun getEngineInfo(): Map<String, Any?> {
    // Ready needs both flags, so a session that stopped on its own reports unavailable even while
    // initialized is still true.
    val ready = initialized && session.running
    return buildMap {
      put("initialized", ready)
      put("message", if (ready) "engine initialized" else "engine unavailable")
      put("platform", "android")
      // Null when unavailable, and "unknown" when the session is up but reports no kernel version.
      put("engineVersion", if (ready) (session.kernelVersion ?: "unknown") else null)
      put("backend", if (ready) "libtorrent" else "none")
      put("capabilities", if (ready) CAPABILITIES else emptyList<String>())
    }
  }

  /** 新增下载任务（复用 tracker 注入与 selectedIndexes 合并）。 */
  fun addTask(
    magnetUrl: String,
    downloadPath: String,
    selectedIndexes: List<Int>,
    sequential: Boolean
  ): Map<String, Any?> {
    ensureAvailable("addTask")
    DownloadRequest(magnetUrl, downloadPath, selectedIndexes, sequential)
    val manager = session.downloadManager
    // A running session can still lack its session manager here, and that case raises the same
    // unavailable error.
    val sessionManager =
      manager.session ?: throw TorrentEngineUnavailableException("下载引擎不可用：addTask")
    val params: AddTorrentParams = AddTorrentParams.parseMagnetUri(magnetUrl)
    // Trackers are injected into the params before counting, so trackerCount includes the added
    // ones.
    TorrentTrackers.addTrackers(params)
    val trackerCount = params.trackers.size
    val infoHashes: InfoHash = params.infoHashes
    // Only v1 (btih) hashes are accepted because the task key is the v1 hex hash, so a v2-only
    // magnet is rejected.
    if (!infoHashes.hasV1()) {
      throw IllegalArgumentException("只支持 v1（btih）Magnet")
    }
    // Lowercasing keeps the map key stable, so the same torrent always maps to one task.
    val infoHash = infoHashes.v1.toHex().lowercase(Locale.ROOT)
    if (selectedIndexes.isEmpty()) {
      throw IllegalArgumentException("必须选择至少一个文件")
    }
    val dir = File(downloadPath)
    if (!dir.exists() && !dir.mkdirs()) {
      throw IllegalStateException("无法创建下载目录")
    }
    // Re-adding a known hash reuses its task instead of starting over, so earlier selections and
    // the loaded file tree are kept.
    var task = manager.torrentSession.getTask(infoHash)
    if (task == null) {
      task = TorrentTask(infoHash, infoHash, magnetUrl, dir.absolutePath)
      manager.torrentSession.tasks[infoHash] = task
    }
    val resumeData = manager.resumeStore.load(infoHash)
    // The task is marked resumed only when stored data exists and applyResumeData accepts it into
    // the params.
    if (resumeData != null && DownloadManager.applyResumeData(params, resumeData)) {
      task.resumed = true
      Log.i("TorrentDownload", "torrent resumed from local resume data: ${shortHash(infoHash)}")
    }
    // Selections add up across calls: an existing [0, 2] plus a new [2, 1] becomes [0, 1, 2]. This
    // path never removes a file from the selection.
    task.selectedIndexes = (task.selectedIndexes + selectedIndexes).distinct().sorted()
    task.savePath = dir.absolutePath
    // Re-adding clears any earlier error on the task.
    task.errorCode = null
    task.updatedAt = System.currentTimeMillis()
    // A handle already in the session means the torrent is live, so it is updated in place rather
    // than added again.
    val handle: TorrentHandle? = DownloadManager.findHandle(sessionManager, task)
    if (handle != null) {
      val wasPaused = task.paused
      task.paused = false
      DownloadManager.relocateStorage(handle, dir.absolutePath, infoHash)
      if (wasPaused) {
        handle.resume()
      }
      // File priorities need metadata. Without it the torrent keeps its current priorities, and
      // the task is reported as queued.
      if (handle.status().hasMetadata()) {
        if (!task.fileTreeLoaded) {
          loadFileTree(task, handle)
        }
        DownloadManager.applyFilePriorities(handle, task, sequential)
      }
      task.status = if (task.fileTreeLoaded) "downloading" else "queued"
      Log.i("TorrentDownload", "download task attached to existing torrent: ${shortHash(infoHash)}")
    } else {
      params.savePath = dir.absolutePath
      // 默认不下载任何文件，随后只按选中文件的优先级开启
      val flags: torrent_flags_t =
        params.flags
          .and_(TorrentFlags.AUTO_MANAGED.inv())
          .and_(TorrentFlags.PAUSED.inv())
          .and_(TorrentFlags.UPLOAD_MODE.inv())
          .or_(TorrentFlags.DEFAULT_DONT_DOWNLOAD)
      // With AUTO_MANAGED, PAUSED and UPLOAD_MODE cleared, the new torrent starts active and
      // outside the session's queue control. Sequential mode only adds the piece-order flag on
      // top.
      params.flags = if (sequential) flags.or_(TorrentFlags.SEQUENTIAL_DOWNLOAD) else flags
      // Priorities can be set in advance only if an earlier pass loaded the file tree. Otherwise
      // every file stays at don't-download for now.
      if (task.fileTreeLoaded && task.files.size > 0) {
        params.filePriorities(DownloadManager.filePriorities(task))
      }
      task.status = "queued"
      // The add is asynchronous, so the handle does not exist yet when this returns, and the task
      // is reported as queued.
      sessionManager.swig().async_add_torrent(params.swig())
      Log.i(
        "TorrentDownload",
        "download task added: ${shortHash(infoHash)} files=${task.selectedIndexes.size} trackers=$trackerCount"
      )
    }
    return task.toMap()
  }

  /** 为已选择下载的文件创建本地 HTTP 播放链接。 */
  @Throws(UnsupportedEncodingException::class)
  fun openLocalStream(taskId: String, fileIndex: Int): Map<String, Any?> {
    ensureAvailable("openLocalStream")
    val manager = session.downloadManager
    val context = manager.requireTaskContext(taskId)
    val task = context.task
    val handle = context.handle
    // File sizes and offsets come from the torrent info, which only exists after metadata arrives.
    if (!handle.status().hasMetadata()) {
      throw TorrentMetadataUnavailableException(taskId, "Metadata 尚未就绪")
    }
    val storage: FileStorage = handle.torrentFile().files()
    if (fileIndex < 0 || fileIndex >= storage.numFiles()) {
      throw IllegalArgumentException("文件序号超出范围：$fileIndex / ${storage.numFiles()}")
    }
    // Streaming is limited to files in the task's download selection.
    if (!task.selectedIndexes.contains(fileIndex)) {
      throw IllegalArgumentException("文件未被选择下载，无法建立本地流")
    }
    val source = DownloadManager.HandleStreamSource(handle, storage, fileIndex)
    val server = manager.torrentSession.localStreamServer
    // 首次使用时在回环地址的随机端口上启动服务
    val port = synchronized(server) {
      val existing = server.serverSocket
      if (existing != null) {
        existing.localPort
      } else {
        val socket = ServerSocket()
        try {
          socket.reuseAddress = true
          // Port 0 lets the OS pick a free port. Binding to loopback keeps the server off the
          // other network interfaces.
          socket.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
        } catch (e: IOException) {
          // The socket is closed before rethrowing, and the server keeps no socket, so the next
          // call tries to bind again.
          runCatching { socket.close() }
          throw IllegalStateException("本地流服务启动失败", e)
        }
        server.serverSocket = socket
        val thread = Thread(Runnable { server.serve(socket) }, "cwkj-local-stream")
        // A daemon thread does not keep the process alive on exit.
        thread.isDaemon = true
        thread.start()
        server.thread = thread
        Log.i("LocalStream", "local stream server listening on 127.0.0.1:${socket.localPort}")
        socket.localPort
      }
    }
    // 16 字节随机令牌，以十六进制拼接
    val bytes = ByteArray(16)
    LocalStreamHttp.secureRandom.nextBytes(bytes)
    // Masking with 0xff turns a negative byte into the range 0 to 255, so -1 prints as ff, and the
    // token is always 32 hex characters.
    val token = bytes.joinToString("") { String.format("%02x", it.toInt() and 0xff) }
    // The token is the only lookup key for this source. Every call adds a new entry, even for a
    // file that is already open.
    server.sources[token] = source
    val fileName = File(source.filePath).name
    val listening = server.serverSocket ?: throw IllegalStateException("本地流服务尚未启动")
    // URLEncoder writes spaces as +, which a URL path keeps as a literal plus, so they become %20:
    // "my video.mp4" gives "my%20video.mp4". A real + in the name is already encoded as %2B.
    val encodedName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20")
    val url = "http://127.0.0.1:${listening.localPort}/stream/$token/$encodedName"
    Log.i(
      "TorrentDownload",
      "local stream opened: ${shortHash(taskId)} file=$fileIndex port=$port size=${source.fileSize}"
    )
    return mapOf(
      "streamToken" to token,
      "streamUrl" to url,
      "fileSizeBytes" to source.fileSize,
    )
  }

  /** 返回 DHT / peer / tracker 诊断快照。 */
  fun getDiagnostics(taskId: String): Map<String, Any?> {
    ensureAvailable("parseDiagnostics")
    val resolution = session.metadataResolution
    val sessionManager =
      resolution.session
        ?: throw TorrentEngineUnavailableException("下载引擎不可用：parseDiagnostics")
    // Requests a DHT statistics update. The request is only posted, so the values read below may
    // not reflect it yet.
    sessionManager.postDhtStats()
    val task = resolution.torrentSession.getTask(taskId)
    // An unknown task id, or a torrent not yet in the session, gives zero counts rather than an
    // error.
    val handle = if (task != null) MetadataResolution.findHandle(sessionManager, task) else null
    val status: TorrentStatus? = handle?.status()
    val (trackerCount, verifiedCount) =
      if (handle != null) {
        // If the tracker list cannot be read, the snapshot reports zero trackers instead of
        // failing.
        try {
          val trackers = handle.trackers()
          trackers.size to trackers.count { it.isVerified }
        } catch (e: RuntimeException) {
          0 to 0
        }
      } else {
        0 to 0
      }
    // hasMetadata reports whether the task's file tree was loaded, not the handle's own metadata
    // flag.
    return mapOf(
      "taskId" to taskId,
      "dhtRunning" to sessionManager.isDhtRunning,
      "dhtNodes" to sessionManager.dhtNodes(),
      "peers" to (status?.numPeers() ?: 0),
      "seeds" to (status?.numSeeds() ?: 0),
      "hasMetadata" to (task?.fileTreeLoaded ?: false),
      "trackers" to trackerCount,
      "trackersVerified" to verifiedCount,
    )
  }

  /** 应用 peer 发现设置（外部 trackers / 出站加密策略）。 */
  fun applyPeerSettings(outEncPolicy: String?, extraTrackers: List<String>?) {
    var applied = false
    if (extraTrackers != null) {
      // Null leaves the list unchanged. Otherwise entries are trimmed and blanks dropped, so [" a
      // ", ""] becomes ["a"]. The log counts entries before this filtering.
      TorrentTrackers.extraTrackers = extraTrackers.map { it.trim() }.filter { it.isNotEmpty() }
      Log.i(TAG, "peer discovery trackers updated: extra=${extraTrackers.size}")
    }
    if (outEncPolicy != null) {
      val normalized = outEncPolicy.trim().lowercase(Locale.ROOT)
      val policy =
        if (normalized.isNotEmpty()) {
          // Matched against each constant's value after trimming and lowercasing. An unknown or
          // empty value leaves policy null, changes nothing and logs applied=false.
          PeerOutboundEncryption.values().firstOrNull { it.value == normalized }
        } else {
          null
        }
      if (policy != null) {
        // An unchanged policy is not pushed again but still counts as applied.
        if (policy != session.peerOutboundEncryption) {
          session.peerOutboundEncryption = policy
          val sessionManager = session.sessionManager
          // When the session is down, only the stored policy changes; nothing is pushed to
          // libtorrent here.
          if (sessionManager != null && session.running) {
            try {
              val pack: SettingsPack = sessionManager.settings()
              // FORCED requires encrypted outbound connections. PLAINTEXT_FALLBACK maps to
              // pe_enabled, which tries encryption but allows plaintext. The when needs no else
              // because these are the enum's only constants.
              val encPolicy =
                when (policy) {
                  PeerOutboundEncryption.FORCED -> settings_pack.enc_policy.pe_forced.swigValue()
                  PeerOutboundEncryption.PLAINTEXT_FALLBACK -> settings_pack.enc_policy.pe_enabled.swigValue()
                }
              pack.setInteger(TorrentSession.OUT_ENC_POLICY, encPolicy)
              sessionManager.applySettings(pack)
              Log.i("TorrentSession", "outbound encryption policy applied: ${policy.value}")
            } catch (e: RuntimeException) {
              // A failed apply is only logged. The stored policy has already changed, and applied
              // still ends up true.
              Log.w("TorrentSession", "apply outbound encryption failed", e)
            }
          }
        }
        applied = true
      }
      Log.i(TAG, "peer discovery encryption updated: value=$outEncPolicy applied=$applied")
    }
  }

  /**
   * Shared precondition for the task calls; the operation name goes into the error message.
   */
  internal fun ensureAvailable(operation: String) {
    val ready = initialized && session.running
    if (!ready) {
      throw TorrentEngineUnavailableException("下载引擎不可用：$operation")
    }
  }

  companion object {
    private const val TAG = "TorrentEngine"

    /**
     * Reported only while the engine is ready; otherwise getEngineInfo returns an empty list.
     */
    private val CAPABILITIES =
      listOf(
        "session",
        "magnet",
        "metadata",
        "files",
        "download",
        "priority",
        "stream",
        "piece",
        "resume",
        "localStream",
        "seed",
      )
  }
}
