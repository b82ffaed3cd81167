/*
 * Resolves magnet links to torrent metadata through a libtorrent4j session and reports the outcome
 * to waiters queued on the shared TorrentSession. addMagnet registers a parsing task and adds the
 * torrent asynchronously in a metadata-only mode. processWaiters is then polled with the current
 * time, and it completes or fails each waiter as metadata arrives, an error appears or a deadline
 * passes. Neither call does any work until session is set. A stalled resolution is rebuilt at most
 * once per hash, counted in healCounts until a success or a reusable add clears it.
 */
package com.pririnex.cwkj.torrent

import android.util.Log
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.SessionManager
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle

internal class MetadataResolution(
    val torrentSession: TorrentSession,
    val saveDir: File,
    val isStopped: (String) -> Boolean,
) {
  /**
   * Null means the engine is down: addMagnet then throws and processWaiters returns at once.
   */
  @Volatile var session: SessionManager? = null
  /**
   * Rebuild attempts keyed by lowercase hex info hash, capped at one in processWaiters.
   */
  val healCounts = ConcurrentHashMap<String, Int>()

  fun addMagnet(timeoutMs: Long, magnet: String, allowReuse: Boolean): TorrentTask {
    val currentSession = session ?: throw TorrentEngineUnavailableException("下载引擎不可用：addMagnet")
    val params = AddTorrentParams.parseMagnetUri(magnet)
    TorrentTrackers.addTrackers(params)
    val trackerCount = params.trackers.size
    val hashes = params.infoHashes
    // Only magnets with a v1 info hash are accepted, and its lowercase hex form keys tasks,
    // waiters and healCounts.
    if (!hashes.hasV1()) throw IllegalArgumentException("")
    val infoHash = hashes.v1.toHex().lowercase(Locale.ROOT)
    // A reusable add resets the rebuild budget, but the internal rebuild passes false so the spent
    // attempt stays counted.
    if (allowReuse) healCounts.remove(infoHash)
    // A task already present for this hash is returned instead of adding the torrent twice.
    val existing = torrentSession.getTask(infoHash)
    if (existing != null) {
      // Push the metadata deadline out so a pending resolution is not dropped.
      existing.metadataDeadline =
          maxOf(existing.metadataDeadline, System.currentTimeMillis() + timeoutMs.coerceAtLeast(0L) + DEADLINE_MARGIN_MS)
      return existing
    }

    saveDir.mkdirs()
    params.savePath = saveDir.absolutePath
    // Fetch metadata only: no auto management, not paused, no payload download.
    params.flags =
        params
            .flags
            .and_(TorrentFlags.AUTO_MANAGED.inv())
            .and_(TorrentFlags.PAUSED.inv())
            .or_(TorrentFlags.UPLOAD_MODE)
            .or_(TorrentFlags.DEFAULT_DONT_DOWNLOAD)
    val task =
        TorrentTask(
            infoHash = infoHash,
            taskId = infoHash,
            source = magnet,
            savePath = saveDir.absolutePath,
        )
    task.status = "parsing"
    // For example, a 30_000 ms timeout gives addedAt + 35_000, and a negative timeout counts as
    // zero.
    task.metadataDeadline = maxOf(0L, task.addedAt + timeoutMs.coerceAtLeast(0L) + DEADLINE_MARGIN_MS)
    // The task is registered before the asynchronous add, so it exists while its handle is not yet
    // in the session.
    torrentSession.tasks[infoHash] = task
    currentSession.swig().async_add_torrent(params.swig())
    Log.i("TorrentMetadata", "magnet added for metadata: ${shortHash(infoHash)} trackers=$trackerCount")
    return task
  }

  fun processWaiters(now: Long) {
    val currentSession = session ?: return
    // Iterates over a snapshot, so waiters can be removed from the shared collection inside the
    // loop.
    torrentSession.metadataWaiters.toList().forEach { waiter ->
      val task = torrentSession.getTask(waiter.infoHash)
      if (task == null) {
        torrentSession.metadataWaiters.remove(waiter)
        waiter.fail(TorrentTaskNotFoundException(waiter.infoHash, "解析任务不存在"))
        return@forEach
      }
      if (task.fileTreeLoaded) {
        torrentSession.metadataWaiters.remove(waiter)
        healCounts.remove(task.infoHash)
        waiter.complete(task)
        return@forEach
      }
      val handle = findHandle(currentSession, task)
      // No valid handle yet, for example because the asynchronous add has not landed, so the
      // waiter keeps waiting until its own deadline.
      if (handle == null) {
        if (now >= waiter.deadline) {
          torrentSession.metadataWaiters.remove(waiter)
          // A task without a deadline falls back to 45 s after it was added, and it is dropped
          // only once that limit has also passed.
          val taskDeadline = if (task.metadataDeadline > 0L) task.metadataDeadline else task.addedAt + 45_000L
          if (now >= taskDeadline) {
            removeTorrent(currentSession, task, null)
          }
          waiter.fail(TorrentMetadataTimeoutException("获取 Metadata 超时，任务：${waiter.infoHash}"))
        }
        return@forEach
      }
      val status = handle.status()
      if (status.hasMetadata()) {
        val metadataLoaded = loadFileTree(task, handle)
        if (metadataLoaded) {
          healCounts.remove(task.infoHash)
          if (!isStopped(task.infoHash)) task.status = "waiting"
          val torrentFile = handle.torrentFile()
          // Approximate metadata size: 20 bytes per piece hash plus the file tree entries.
          val pieceBytes = torrentFile.numPieces() * 20L
          // For example, 1000 pieces give 20_000 bytes, and a 7-character path adds 37.
          val fileTreeBytes = task.files.toList().sumOf { it.path.length + 30L }
          Log.i(
              "TorrentMetadata",
              "metadata received: files=${task.files.size} size=${task.totalBytes} hash=${shortHash(task.infoHash)}",
          )
          Log.i(
              "TorrentMetadata",
              "metadata bytes: pieces=${torrentFile.numPieces()} piecesBytes=$pieceBytes pieceLength=${torrentFile.pieceLength()} fileTree=$fileTreeBytes metadata=${pieceBytes + fileTreeBytes}",
          )
        } else {
          task.status = "failed"
          task.errorCode = "TORRENT_METADATA_FAILED"
        }
        torrentSession.metadataWaiters.remove(waiter)
        // A loaded but stopped task keeps its handle. Otherwise the metadata-only handle is
        // removed once the file tree is loaded, and a failed load drops the task.
        when {
          metadataLoaded && isStopped(task.infoHash) -> waiter.complete(task)
          metadataLoaded -> {
            try {
              currentSession.remove(handle)
            } catch (e: RuntimeException) {
              Log.w("TorrentMetadata", "remove torrent after metadata failed", e)
            }
            waiter.complete(task)
          }
          else -> {
            removeTorrent(currentSession, task, handle)
            waiter.fail(TorrentMetadataUnavailableException(waiter.infoHash, "该 Magnet 不包含任何文件"))
          }
        }
        return@forEach
      }
      val metadataError = status.errorCode()
      // An error reported before metadata arrives ends the wait at once and drops the task.
      if (metadataError != null && metadataError.isError) {
        torrentSession.metadataWaiters.remove(waiter)
        removeTorrent(currentSession, task, handle)
        waiter.fail(TorrentMetadataUnavailableException(waiter.infoHash, "${metadataError.message}"))
        return@forEach
      }
      // The waiter fails in every branch here, but the task survives while its own deadline is
      // still ahead.
      if (now >= waiter.deadline) {
        torrentSession.metadataWaiters.remove(waiter)
        val taskDeadline = if (task.metadataDeadline > 0L) task.metadataDeadline else task.addedAt + 45_000L
        if (now >= taskDeadline) {
          removeTorrent(currentSession, task, handle)
        } else if (!isStopped(task.infoHash)) {
          val source = task.source
          if (source != null) {
            // Rebuild the torrent once when metadata stalls before the task deadline.
            val healAttempts = healCounts.getOrDefault(task.infoHash, 0)
            // Only the first stall rebuilds: the torrent is re-added with a 40 s timeout, and the
            // original addedAt and metadataDeadline are then restored so the overall limit does
            // not grow.
            if (healAttempts < 1) {
              healCounts[task.infoHash] = healAttempts + 1
              // This removal clears the tasks entry, so addMagnet creates a fresh task instead of
              // returning the old one.
              removeTorrent(currentSession, task, findHandle(currentSession, task))
              try {
                val rebuilt = addMagnet(METADATA_RETRY_TIMEOUT_MS, source, allowReuse = false)
                rebuilt.addedAt = task.addedAt
                rebuilt.metadataDeadline = task.metadataDeadline
                Log.i("TorrentMetadata", "metadata self-heal: torrent rebuilt for ${shortHash(task.infoHash)} heals=${healAttempts + 1}")
              } catch (e: RuntimeException) {
                Log.w("TorrentMetadata", "metadata self-heal failed", e)
              }
            }
          }
        }
        waiter.fail(TorrentMetadataTimeoutException("获取 Metadata 超时，任务：${waiter.infoHash}"))
      }
    }
  }

  fun removeTorrent(
    session: SessionManager,
    task: TorrentTask,
    handle: TorrentHandle?,
  ) {
    // Stopped tasks are left as they are: neither the handle nor the tasks entry is removed.
    if (isStopped(task.infoHash)) return
    if (handle != null) {
      try {
        session.remove(handle)
      } catch (e: RuntimeException) {
        Log.w("TorrentMetadata", "remove torrent after metadata failed", e)
      }
    }
    // Keyed by taskId, which addMagnet sets equal to the info hash.
    torrentSession.tasks.remove(task.taskId)
  }

  companion object {
    const val DEADLINE_MARGIN_MS = 5_000L
    const val METADATA_RETRY_TIMEOUT_MS = 40_000L

    fun findHandle(
      session: SessionManager,
      task: TorrentTask,
    ): TorrentHandle? {
      val handle = session.find(Sha1Hash.parseHex(task.infoHash))
      // An invalid handle counts as absent, so callers treat it like a torrent not yet added.
      return handle?.takeIf { it.isValid }
    }
  }
}
