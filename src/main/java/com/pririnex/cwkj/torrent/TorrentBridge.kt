/*
 * Serves the Dart side's torrent engine calls over a Flutter method channel and pushes engine
 * events back over an event channel. onMethodCall answers fetchMetadata itself. It either replies
 * at once or registers a waiter in the session's metadataWaiters that replies later. Every other
 * method goes to dispatchMethod, whose returned map becomes the reply and whose RuntimeException
 * replyError turns into a coded error. Most handlers call engine.ensureAvailable, resolve the
 * TorrentTask and its libtorrent handle through the download manager, act on the handle, then
 * mirror the change into task fields and usually reply with task.toMap(). Delayed replies and
 * events are posted to the main looper, and eventSink is non-null only between onListen and
 * onCancel.
 */
package com.pririnex.cwkj.torrent

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import events.BridgeListener
import java.io.File
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.AnnounceEntry
import org.libtorrent4j.Priority
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.swig.settings_pack

/**
 * Flutter Method/Event Channel 桥接层，将引擎异常映射为结构化的 MethodChannel 错误。
 */
class TorrentBridge(
    internal val engine: TorrentEngine,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Both channels are built on the given messenger; the method channel name is also repeated in
     * the details map of every error that replyError sends.
     */
    val methodChannel = MethodChannel(messenger, "com.pririnex.cwkj/torrent")
    val eventChannel = EventChannel(messenger, "com.pririnex.cwkj/torrent_events")

    /**
     * Handler on the main looper; delayed replies and event sink calls are posted through it so
     * they run on the main thread whichever thread produced them.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField @Volatile var eventSink: EventChannel.EventSink? = null
    /** Installed as the engine's listener so engine events reach this bridge's event sink. */
    val scheduler = BridgeListener(this)

    // 把引擎事件转到主线程的 EventSink。
    private val eventEmitter: (Map<String, Any?>) -> Unit = { event ->
        mainHandler.post { eventSink?.success(event) }
    }

    /**
     * Keeps the sink of the current Dart listener; a later listen simply replaces it, and the
     * arguments are ignored.
     */
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        eventSink = sink
    }

    /**
     * Clearing the sink makes every event posted afterwards a no-op instead of a send to a
     * cancelled stream.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Only fetchMetadata may reply after this method returns; every other method is answered
     * before it returns, with RuntimeException from dispatchMethod mapped to a channel error.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // fetchMetadata 异步返回：metadata 就绪或失败时再回复。
        if (call.method == "fetchMetadata") {
            // A missing or blank taskId is answered at once as INVALID_ARGUMENT, before any engine
            // check or waiter; replyError returns Unit, so it can be returned directly.
            val taskId = try {
                requireString(call, "taskId")
            } catch (e: IllegalArgumentException) {
                return replyError(result, e, call.method)
            }
            // Any Number from Dart is accepted and truncated to a Long, so 1500.7 becomes 1500;
            // without the argument the wait budget is 60000 ms.
            val timeoutMs = call.argument<Number>("timeoutMs")?.toLong() ?: 60000L
            // Both callbacks only post to the main handler, so a waiter may invoke them from a
            // non-main thread and the reply still reaches the result on the main thread.
            val success: (Map<String, Any?>) -> Unit = {
                mainHandler.post { result.success(it) }
            }
            val failure: (Throwable) -> Unit = { e ->
                mainHandler.post { replyError(result, e, call.method) }
            }
            // The engine must be initialized and its session running; otherwise the call fails as
            // TORRENT_ENGINE_UNAVAILABLE through the same posted failure path a waiter would use.
            val unavailable = if (engine.initialized && engine.session.running) {
                null
            } else {
                TorrentEngineUnavailableException("下载引擎不可用：fetchMetadata")
            }
            if (unavailable != null) {
                failure(unavailable)
                return
            }
            val session = engine.session
            // The waiter's success path replies with the task's full map, the same shape the
            // immediate path below sends.
            val onTask: (TorrentTask) -> Unit = { task -> success(task.toMap()) }
            val task = session.tasks[taskId]
            // An id absent from session.tasks fails at once as TORRENT_NOT_FOUND; no waiter is
            // created for tasks that do not exist yet.
            if (task == null) {
                failure(TorrentTaskNotFoundException(taskId, "解析任务不存在"))
                return
            }
            // A task with fileTreeLoaded set is answered at once with its current map, and no waiter
            // is registered.
            if (task.fileTreeLoaded) {
                onTask(task)
                return
            }
            // 等待期限至少 5 秒。
            session.metadataWaiters.add(
                MetadataWaiter(taskId, System.currentTimeMillis() + timeoutMs.coerceAtLeast(5000L), onTask, failure),
            )
            // Returning without replying leaves result open until the waiter calls onTask or
            // failure; its deadline is now plus max(timeoutMs, 5000), so a timeoutMs of 2000 still
            // waits 5000 ms while the default waits 60000 ms.
            Log.i("TorrentSession", "waiting for metadata: ${shortHash(taskId)}")
            return
        }
        // Synchronous path: the map built by dispatchMethod is the reply, and a RuntimeException
        // from argument parsing or engine work becomes a coded error instead of escaping to the
        // channel.
        try {
            result.success(dispatchMethod(call))
        } catch (e: RuntimeException) {
            replyError(result, e, call.method)
        }
    }

    /**
     * Maps one method name to its handler and returns the reply map; handlers report failure only
     * by throwing, and onMethodCall converts that through replyError. An unknown method name
     * throws IllegalArgumentException, so Dart receives INVALID_ARGUMENT.
     */
    private fun dispatchMethod(call: MethodCall): Map<String, Any?> {
        return when (call.method) {
            "initialize" -> {
                // A Dart shutdown clears the listener; initialize installs it again.
                engine.listener = scheduler
                // The listener is installed before initialize runs; the reply is the engine info
                // read afterwards.
                engine.initialize()
                engine.getEngineInfo()
            }
            "shutdown" -> {
                // Shutdown replies with an empty map; events are not routed here again until
                // initialize installs the listener.
                engine.shutdown()
                emptyMap()
            }
            "getEngineStatus" -> engine.getEngineInfo()
            "addTask" -> {
                val taskId = call.argument<String>("taskId")
                val magnet = requireString(call, "magnet")
                val downloadPath = requireString(call, "downloadPath")
                // Non-numeric entries are dropped and a missing list yields an empty list;
                // sequentialDownload defaults to false when absent.
                val fileIndexes = readSelectedFileIndexes(call)
                val sequential = call.argument<Boolean>("sequentialDownload") ?: false
                // The map returned by engine.addTask is sent back unchanged as the reply.
                engine.addTask(magnet, downloadPath, fileIndexes, sequential)
            }
            "getFiles" -> {
                val taskId = requireString(call, "taskId")
                engine.ensureAvailable("getFiles")
                // Unlike getTaskSnapshot, an unknown id here is an error (TORRENT_NOT_FOUND), and
                // a task without metadata is TORRENT_METADATA_FAILED.
                val task = engine.session.getTask(taskId)
                    ?: throw TorrentTaskNotFoundException(taskId, "解析任务不存在")
                // fileTreeLoaded is the flag used here to decide whether metadata, and with it the
                // file list, is ready.
                if (!task.fileTreeLoaded) {
                    throw TorrentMetadataUnavailableException(taskId, "Metadata 尚未就绪")
                }
                // fileCount is simply the size of the task's file list, sent alongside the
                // per-file maps.
                mapOf(
                    "taskId" to task.taskId,
                    "infoHash" to task.infoHash,
                    "name" to task.name,
                    "fileCount" to task.files.size,
                    "files" to task.files.map { it.toMap() },
                )
            }
            "releaseStreaming" -> {
                val taskId = requireString(call, "taskId")
                engine.ensureAvailable("releaseStreaming")
                val manager = engine.session.downloadManager
                // requireTaskContext supplies the task together with its live handle; the error
                // raised when either is missing comes from DownloadManager.
                val ctx = manager.requireTaskContext(taskId)
                val task = ctx.task
                val handle = ctx.handle
                // A non-null streamingFileIndex marks active streaming, so calling this again is a
                // no-op. The position, lookahead and tail that prioritizeStreaming stored are zeroed
                // here together with streamingFileIndex.
                if (task.streamingFileIndex != null) {
                    task.streamingFileIndex = null
                    task.streamPositionBytes = 0L
                    task.streamLookaheadBytes = 0L
                    task.streamTailBytes = 0L
                    // Priorities are rebuilt from the task only while the handle reports metadata;
                    // without it only the task fields change here.
                    if (handle.status().hasMetadata()) DownloadManager.applyFilePriorities(handle, task, false)
                    Log.i("TorrentDownload", "streaming released: ${shortHash(taskId)}")
                }
                // The reply re-reads the task from the session, so it is an empty map if the task
                // has been removed meanwhile.
                engine.session.getTask(taskId)?.toMap() ?: emptyMap()
            }
            "removeTask" -> {
                val taskId = requireString(call, "taskId")
                val deleteFiles = call.argument<Boolean>("deleteFiles") ?: false
                engine.ensureAvailable("removeTask")
                val manager = engine.session.downloadManager
                // The core session is checked before the task is taken out of the map, so an
                // unavailable core leaves the task list untouched.
                val session = manager.session
                    ?: throw TorrentEngineUnavailableException("下载引擎不可用：removeTask")
                // Removing from tasks happens first, so the task is gone from the map even if the
                // later cleanup steps fail; an unknown id throws TORRENT_NOT_FOUND.
                val task = manager.torrentSession.tasks.remove(taskId)
                    ?: throw TorrentTaskNotFoundException(taskId, "任务不存在")
                val resumeStore = manager.resumeStore
                val infoHash = task.infoHash
                // fileFor may return null, in which case there is no resume file to delete and
                // removal continues.
                val resumeFile = resumeStore.fileFor(infoHash)
                if (resumeFile != null) {
                    try {
                        // An error while deleting the resume file is passed to resumeStore.logger
                        // and does not stop the removal.
                        if (resumeFile.exists()) resumeFile.delete()
                    } catch (error: Exception) {
                        resumeStore.logger("delete resume data failed: ${shortHash(infoHash)}", error)
                    }
                }
                // Forgets the last resume save time recorded for this hash, so no entry for a
                // removed task stays behind in the map.
                manager.lastResumeSaveTimes.remove(task.infoHash)
                // When no handle is found only the task record is dropped; a failing
                // session.remove is logged and the removal still succeeds for Dart.
                DownloadManager.findHandle(session, task)?.let { handle ->
                    try {
                        // deleteFiles chooses the REMOVE_WITH_FILES variant; otherwise the plain
                        // remove is used.
                        if (deleteFiles) session.remove(handle, DownloadManager.REMOVE_WITH_FILES)
                        else session.remove(handle)
                    } catch (error: RuntimeException) {
                        Log.w("TorrentDownload", "remove torrent failed", error)
                    }
                }
                // The status is set on the task object already detached from the map, so any
                // holder of that object sees it as deleted.
                task.status = "deleted"
                Log.i("TorrentDownload", "download removed: ${shortHash(taskId)} deleteFiles=$deleteFiles")
                emptyMap()
            }
            "pauseTask" -> {
                val taskId = requireString(call, "taskId")
                engine.ensureAvailable("pauseTask")
                val manager = engine.session.downloadManager
                val ctx = manager.requireTaskContext(taskId)
                val task = ctx.task
                val handle = ctx.handle
                // The handle is paused before the status changes, then a resume-data save is
                // requested for it; resumeStore.load in seedTask reads data stored by this store.
                handle.pause()
                task.status = "paused"
                manager.requestResumeSave(handle, task.taskId)
                Log.i("TorrentDownload", "download paused: ${shortHash(taskId)}")
                task.toMap()
            }
            "resumeTask" -> {
                val taskId = requireString(call, "taskId")
                val downloadPath = call.argument<String>("downloadPath")
                engine.ensureAvailable("resumeTask")
                val manager = engine.session.downloadManager
                val ctx = manager.requireTaskContext(taskId)
                val task = ctx.task
                val handle = ctx.handle
                // A null or blank downloadPath keeps the current storage; otherwise it is made
                // absolute against the process working directory and storage is relocated before
                // the handle resumes, with savePath updated to match.
                if (!downloadPath.isNullOrBlank()) {
                    val newDir = File(downloadPath).absolutePath
                    DownloadManager.relocateStorage(handle, newDir, task.infoHash)
                    task.savePath = newDir
                }
                handle.resume()
                // The status is set to downloading right after resume without waiting for
                // libtorrent to confirm the state change.
                task.status = "downloading"
                Log.i("TorrentDownload", "download resumed: ${shortHash(taskId)}")
                task.toMap()
            }
            "recheckTask" -> {
                val taskId = requireString(call, "taskId")
                engine.ensureAvailable("recheckTask")
                val manager = engine.session.downloadManager
                val handle = manager.requireTaskContext(taskId).handle
                // Only the recheck is requested; it runs inside libtorrent after this returns, and
                // the reply is an empty map.
                handle.forceRecheck()
                Log.i("TorrentDownload", "download recheck requested: ${shortHash(taskId)}")
                emptyMap()
            }
            "getTaskSnapshot" -> {
                val taskId = requireString(call, "taskId")
                engine.ensureAvailable("getTaskSnapshot")
                val task = engine.session.getTask(taskId)
                // An unknown id, or a task removed meanwhile, yields an empty map rather than an
                // error.
                task?.toMap() ?: emptyMap()
            }
            "setFilePriority" -> {
                val taskId = requireString(call, "taskId")
                val fileIndex = requireInt(call, "fileIndex")
                val priority = requireInt(call, "priority")
                engine.ensureAvailable("setFilePriority")
                val manager = engine.session.downloadManager
                val ctx = manager.requireTaskContext(taskId)
                val task = ctx.task
                val handle = ctx.handle
                // File priorities need metadata on the handle; without it the call fails as
                // TORRENT_METADATA_FAILED before anything changes.
                if (!handle.status().hasMetadata()) {
                    throw TorrentMetadataUnavailableException(taskId, "Metadata 尚未就绪")
                }
                // Dart levels map onto libtorrent ones: 0 ignore, 1 low, 6 and 7 the two highest,
                // and every other value, such as 4 or 9, becomes DEFAULT; the raw integer is still
                // stored on the task below.
                val libPriority = when (priority) {
                    0 -> Priority.IGNORE
                    1 -> Priority.LOW
                    6 -> Priority.SIX
                    7 -> Priority.TOP_PRIORITY
                    else -> Priority.DEFAULT
                }
                handle.filePriority(fileIndex, libPriority)
                task.setFilePriority(fileIndex, priority)
                // 非忽略优先级的文件并入已选列表，优先级 0 的文件移出已选列表。
                if (priority != 0) {
                    // Example: selectedIndexes [0, 3] with fileIndex 2 and priority 5 becomes [0,
                    // 2, 3]; with fileIndex 3 and priority 0 it becomes [0].
                    task.selectedIndexes = (task.selectedIndexes + fileIndex).distinct().sorted()
                } else {
                    task.selectedIndexes = task.selectedIndexes - fileIndex
                }
                Log.i("TorrentDownload", "file priority set: ${shortHash(taskId)} file=$fileIndex priority=$priority")
                engine.session.getTask(taskId)?.toMap() ?: emptyMap()
            }
            "setPiecePriority" -> {
                val taskId = requireString(call, "taskId")
                val pieceInt = requireInt(call, "pieceIndex")
                val priorityInt = requireInt(call, "priority")
                engine.ensureAvailable("setPiecePriority")
                val manager = engine.session.downloadManager
                val ctx = manager.requireTaskContext(taskId)
                val task = ctx.task
                val handle = ctx.handle
                if (!handle.status().hasMetadata()) {
                    throw TorrentMetadataUnavailableException(taskId, "Metadata 尚未就绪")
                }
                // The piece total comes from the task when cached, else from the torrent's file
                // storage; with 100 pieces, indexes 0 to 99 pass and 100 or -1 throw
                // INVALID_ARGUMENT.
                val pieceTotal = task.pieceCount ?: handle.torrentFile().files().numPieces()
                if (pieceInt < 0 || pieceInt >= pieceTotal) {
                    throw IllegalArgumentException("片段序号超出范围：$pieceInt / $pieceTotal")
                }
                // Same level mapping as setFilePriority: 0, 1, 6 and 7 are explicit and any other
                // value is DEFAULT.
                handle.piecePriority(
                    pieceInt,
                    when (priorityInt) {
                        0 -> Priority.IGNORE
                        1 -> Priority.LOW
                        6 -> Priority.SIX
                        7 -> Priority.TOP_PRIORITY
                        else -> Priority.DEFAULT
                    },
                )
                Log.i("TorrentDownload", "piece priority set: ${shortHash(taskId)} piece=$pieceInt priority=$priorityInt")
                // Listeners receive the piece index and the raw requested priority, not the mapped
                // libtorrent level.
                manager.dispatchEvent(
                    "piece_priority_applied",
                    task,
                    null,
                    mapOf("pieceIndex" to pieceInt, "priority" to priorityInt),
                )
                engine.session.getTask(taskId)?.toMap() ?: emptyMap()
            }
            "boostTransfer" -> {
                val taskId = requireString(call, "taskId")
                engine.ensureAvailable("boostTransfer")
                val manager = engine.session.downloadManager
                val ctx = manager.requireTaskContext(taskId)
                val task = ctx.task
                val handle = ctx.handle
                // A tracker reannounce is tried only when metadata is present, while a DHT
                // announce is tried either way; failures of both are only logged and Dart always
                // gets an empty map.
                val hasMeta = handle.status().hasMetadata()
                if (hasMeta) {
                    runCatching {
                        // In libtorrent's API, 0 seconds and tracker index -1 ask for an immediate
                        // announce to every tracker, and IGNORE_MIN_INTERVAL disregards the
                        // tracker's minimum interval.
                        handle.forceReannounce(
                            0,
                            -1,
                            TorrentHandle.IGNORE_MIN_INTERVAL,
                        )
                    }.onFailure { Log.w("TorrentDownload", "force reannounce failed", it) }
                }
                runCatching { handle.forceDHTAnnounce() }.onFailure { Log.w("TorrentDownload", "dht announce failed", it) }
                Log.i(
                    "TorrentDownload",
                    "transfer boosted: ${shortHash(taskId)} metadata=$hasMeta streaming=${hasMeta && task.streamingFileIndex != null}",
                )
                emptyMap()
            }
            "streamBufferAhead" -> {
                val taskId = requireString(call, "taskId")
                val fileIndex = requireInt(call, "fileIndex")
                val position = requireLong(call, "positionBytes")
                val maxBytes = requireLong(call, "maxBytes")
                engine.ensureAvailable("streamBufferAhead")
                val manager = engine.session.downloadManager
                val handle = manager.requireTaskContext(taskId).handle
                if (!handle.status().hasMetadata()) {
                    throw TorrentMetadataUnavailableException(taskId, "Metadata 尚未就绪")
                }
                // The file index is checked against the torrent's file storage, so an out-of-range
                // index throws INVALID_ARGUMENT before any piece is read.
                val fs = handle.torrentFile().files()
                if (fileIndex < 0 || fileIndex >= fs.numFiles()) {
                    throw IllegalArgumentException("文件序号超出范围：$fileIndex / ${fs.numFiles()}")
                }
                // 从播放位置起累加连续已下载片段在该文件内覆盖的字节数，遇到缺失片段即停，上限为 maxBytes。
                val pieceLen = fs.pieceLength()
                val totalPieces = fs.numPieces()
                // A zero piece length or piece count, an empty file, or a non-positive maxBytes
                // all report 0 ready bytes.
                val bufferAhead = if (pieceLen > 0 && totalPieces > 0) {
                    val size = fs.fileSize(fileIndex)
                    if (size <= 0 || maxBytes <= 0) {
                        0L
                    } else {
                        val base = fs.fileOffset(fileIndex)
                        val end = base + size
                        // Offsets are absolute across the torrent's concatenated files; a position
                        // past the file end is clamped to the file's last byte, so asking beyond
                        // the end measures from that final byte.
                        val effectivePos = base + position.coerceAtMost(size - 1)
                        if (effectivePos >= end) {
                            0L
                        } else {
                            // Example: pieceLen 1000, file base 2500, size 3000 (end 5500),
                            // position 700 give effectivePos 3200, firstPiece 3 and lastPiece 5.
                            val firstPiece = (effectivePos / pieceLen).toInt()
                            // lastPiece is the piece holding the file's last byte, capped at the
                            // final piece index of the torrent.
                            val lastPiece = (((end - 1) / pieceLen).toInt()).coerceAtMost(totalPieces - 1)
                            var coveredBytes = 0L
                            var piece = firstPiece
                            // Continuing the example with pieces 3 and 4 present and 5 missing:
                            // piece 3 adds 4000-3200 = 800, piece 4 adds 1000, and piece 5 stops
                            // the loop, giving 1800.
                            while (piece <= lastPiece && coveredBytes < maxBytes) {
                                val isReady = try {
                                    handle.havePiece(piece)
                                } catch (_: Throwable) {
                                    // 查询失败按未就绪处理。
                                    false
                                }
                                if (!isReady) break
                                val pieceStart = piece.toLong() * pieceLen
                                val pieceEnd = pieceStart + pieceLen
                                val overlapEnd = if (pieceEnd > end) end else pieceEnd
                                val overlapStart = if (pieceStart > effectivePos) pieceStart else effectivePos
                                val overlap = overlapEnd - overlapStart
                                if (overlap > 0) coveredBytes += overlap
                                // With maxBytes 1500 in the same example, the total of 1800 after
                                // piece 4 is cut to 1500 and the loop ends.
                                if (coveredBytes > maxBytes) {
                                    coveredBytes = maxBytes
                                    break
                                }
                                piece++
                            }
                            coveredBytes
                        }
                    }
                } else 0L
                // The reply carries only the count of contiguous ready bytes from the playback
                // position.
                mapOf("bufferAheadBytes" to bufferAhead)
            }
            "seedTask" -> {
                // 保种模式：要求 v1 磁力与至少一个已完成文件，以上传模式挂载到会话。
                val magnet = requireString(call, "magnet")
                val downloadPath = requireString(call, "downloadPath")
                val fileIndexes = readSelectedFileIndexes(call)
                engine.ensureAvailable("seedTask")
                val session = engine.session
                DownloadRequest(magnet, downloadPath, fileIndexes, false)
                val manager = session.downloadManager
                val core = manager.session
                    ?: throw TorrentEngineUnavailableException("下载引擎不可用：seedTask")
                // The magnet is parsed first, and TorrentTrackers.addTrackers is applied to those
                // params before any validation.
                val params = AddTorrentParams.parseMagnetUri(magnet)
                TorrentTrackers.addTrackers(params)
                // Only magnets with a v1 hash are accepted; its lowercase hex form becomes the
                // task id, so one hash always maps to one task key.
                if (!params.infoHashes.hasV1()) throw IllegalArgumentException("只支持 v1（btih）Magnet")
                // require throws IllegalArgumentException (INVALID_ARGUMENT), while the check
                // calls below throw IllegalStateException, which replyError maps to
                // NATIVE_FAILURE.
                require(fileIndexes.isNotEmpty()) { "保种必须至少指定一个已完成文件" }
                val taskId = params.infoHashes.v1.toHex().lowercase()
                val dir = File(downloadPath)
                // The download directory must already exist as a directory; a missing path or a
                // regular file stops seeding here.
                check(dir.isDirectory) { "已下载目录不存在，无法保种" }
                // 复用同 hash 的已完成任务，没有则新建。
                val existing = manager.torrentSession.getTask(taskId)
                // An existing task in any status other than completed, such as downloading or
                // paused, stops the call here.
                check(existing == null || existing.status == "completed") {
                    "任务尚未完成，不能进入保种模式"
                }
                // A new task is put into the session map before any handle exists, using the task
                // id in both leading constructor slots.
                val task = existing ?: TorrentTask(taskId, taskId, magnet, dir.absolutePath).also { manager.torrentSession.tasks[taskId] = it }
                // 有 resume data 时应用到添加参数。
                manager.resumeStore.load(taskId)?.let { rd ->
                    if (DownloadManager.applyResumeData(params, rd)) task.resumed = true
                }
                // Duplicate indexes are removed and the list sorted; the seeding flags are then
                // written onto the task and addedAt is reset to now.
                task.selectedIndexes = fileIndexes.distinct().sorted()
                task.savePath = dir.absolutePath
                // stopping true together with status completed is the pair of fields unseedTask
                // checks before pausing.
                task.stopping = true
                task.status = "completed"
                task.errorCode = null
                task.addedAt = System.currentTimeMillis()
                val existingHandle = DownloadManager.findHandle(core, task)
                if (existingHandle != null) {
                    // 内核已有同 hash handle：校验保存目录后切到上传模式。
                    val handleSavePath = existingHandle.savePath()
                    // An attached handle must already save to the same absolute directory; a
                    // mismatch throws IllegalStateException before any flag changes.
                    check(handleSavePath == dir.absolutePath) {
                        "内核保存目录与已完成目录不一致，无法保种"
                    }
                    // Upload mode is set on the live handle before priorities are applied and the
                    // handle is resumed.
                    existingHandle.setFlags(TorrentFlags.UPLOAD_MODE)
                    if (existingHandle.status().hasMetadata()) {
                        // The file tree is loaded from the handle only when the task lacks one,
                        // then priorities are rebuilt from selectedIndexes.
                        if (!task.fileTreeLoaded) loadFileTree(task, existingHandle)
                        task.paused = false
                        DownloadManager.applyFilePriorities(existingHandle, task, false)
                    }
                    existingHandle.resume()
                    Log.i("TorrentDownload", "seed-only attached: ${shortHash(taskId)}")
                } else {
                    // 无 handle：以上传模式、不下载新片段的方式添加。
                    params.setSavePath(dir.absolutePath)
                    // Flags start from the parsed magnet params; clearing AUTO_MANAGED and PAUSED
                    // lets the torrent start at once outside libtorrent's queueing, and
                    // UPLOAD_MODE plus DEFAULT_DONT_DOWNLOAD keep new pieces from being requested.
                    var seedFlags = params.getFlags()
                    seedFlags = seedFlags.and_(TorrentFlags.AUTO_MANAGED.inv())
                    seedFlags = seedFlags.and_(TorrentFlags.PAUSED.inv())
                    seedFlags = seedFlags.or_(TorrentFlags.UPLOAD_MODE)
                    seedFlags = seedFlags.or_(TorrentFlags.DEFAULT_DONT_DOWNLOAD)
                    if (task.fileTreeLoaded && task.files.isNotEmpty()) {
                        // 已有文件列表时带上文件优先级。
                        params.filePriorities(DownloadManager.filePriorities(task))
                    }
                    params.setFlags(seedFlags)
                    task.paused = false
                    task.finished = true
                    // The add goes through the SWIG session asynchronously, so the reply below is
                    // sent before libtorrent has actually added the torrent.
                    core.swig().async_add_torrent(params.swig())
                    Log.i("TorrentDownload", "seed-only task added: ${shortHash(taskId)} files=${task.selectedIndexes.size}")
                }
                task.toMap()
            }
            "unseedTask" -> {
                // 停止保种：暂停 handle，不删除任务记录。
                val taskId = requireString(call, "taskId")
                engine.ensureAvailable("unseedTask")
                val manager = engine.session.downloadManager
                val task = manager.torrentSession.getTask(taskId)
                // Unknown tasks, and tasks that are neither completed nor stopping, are left alone
                // and still get an empty reply; the task record is kept in every case.
                if (task != null && (task.status == "completed" || task.stopping)) {
                    task.stopping = false
                    val core = manager.session
                    if (core != null) {
                        // Only the handle is paused; when the core session or the handle is
                        // absent, only stopping is cleared.
                        DownloadManager.findHandle(core, task)?.pause()
                        Log.i("TorrentDownload", "seed-only paused: ${shortHash(taskId)}")
                    }
                }
                emptyMap()
            }
            "setTransferLimits" -> {
                val taskId = requireString(call, "taskId")
                val downloadLimit = requireInt(call, "downloadLimitBytesPerSecond")
                val uploadLimit = requireInt(call, "uploadLimitBytesPerSecond")
                engine.ensureAvailable("setTransferLimits")
                val manager = engine.session.downloadManager
                val handle = manager.requireTaskContext(taskId).handle
                // Negative limits are raised to 0, and the values pass to the handle as bytes per
                // second.
                val dlBps = downloadLimit.coerceAtLeast(0)
                val upBps = uploadLimit.coerceAtLeast(0)
                if (dlBps != Int.MIN_VALUE) handle.setDownloadLimit(dlBps)
                handle.setUploadLimit(upBps)
                Log.i("TorrentDownload", "transfer limits: ${shortHash(taskId)} download=${dlBps}B/s upload=${upBps}B/s")
                emptyMap()
            }
            "setSessionUploadLimit" -> {
                val uploadLimit = requireInt(call, "uploadLimitBytesPerSecond")
                engine.ensureAvailable("setSessionUploadLimit")
                val sessionManager = engine.session.sessionManager
                    ?: throw TorrentEngineUnavailableException("下载引擎不可用：setSessionUploadLimit")
                // Negative values are raised to 0 before the session-wide upload limit is applied.
                val limited = uploadLimit.coerceAtLeast(0)
                sessionManager.uploadRateLimit(limited)
                Log.i("TorrentSession", "session upload limit: ${limited}B/s")
                emptyMap()
            }
            "openLocalStream" -> {
                val taskId = requireString(call, "taskId")
                val fileIndex = requireInt(call, "fileIndex")
                // Availability checking and the reply map are left entirely to
                // engine.openLocalStream.
                engine.openLocalStream(taskId, fileIndex)
            }
            "closeLocalStream" -> {
                val token = requireString(call, "streamToken")
                engine.ensureAvailable("closeLocalStream")
                val manager = engine.session.downloadManager
                val server = manager.torrentSession.localStreamServer
                // Removing the token from the server's sources is the whole close; an unknown
                // token is not an error and only logs removed=false.
                val removed = server.sources.remove(token)
                Log.i("TorrentDownload", "local stream closed: removed=${removed != null}")
                emptyMap()
            }
            "setPeerTransportUtp" -> {
                // A missing utpEnabled flag is INVALID_ARGUMENT; a false value is a valid request
                // to turn uTP off.
                val utpEnabled = call.argument<Boolean>("utpEnabled")
                    ?: throw IllegalArgumentException("缺少参数：utpEnabled")
                engine.ensureAvailable("setPeerTransportUtp")
                val sessionManager =
                    engine.session.sessionManager
                        ?: throw TorrentEngineUnavailableException("下载引擎不可用：setPeerTransportUtp")
                val switches = if (utpEnabled) PeerTransportSwitches.withUtp else PeerTransportSwitches.withoutUtp
                val pack = SettingsPack()
                try {
                    // Incoming and outgoing uTP both follow the chosen switches, while incoming
                    // and outgoing TCP are always kept on.
                    pack.setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), switches.utpEnabled)
                    pack.setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), switches.utpEnabled)
                    pack.setBoolean(settings_pack.bool_types.enable_outgoing_tcp.swigValue(), true)
                    pack.setBoolean(settings_pack.bool_types.enable_incoming_tcp.swigValue(), true)
                    sessionManager.applySettings(pack)
                } finally {
                    // The native settings object is deleted in finally even when applySettings
                    // throws, and an error from that delete is swallowed.
                    runCatching { pack.swig().delete() }
                }
                Log.i(
                    "TorrentSession",
                    "peer transport: utp=${switches.utpEnabled}/${switches.utpEnabled} tcp=true/true",
                )
                emptyMap()
            }
            "prioritizeStreaming" -> {
                val taskId = requireString(call, "taskId")
                val fileIndex = requireInt(call, "fileIndex")
                val position = requireLong(call, "positionBytes")
                val lookahead = requireLong(call, "lookaheadBytes")
                val tail = call.argument<Number>("tailBytes")?.toLong() ?: 0L
                engine.ensureAvailable("prioritizeStreaming")
                val manager = engine.session.downloadManager
                val ctx = manager.requireTaskContext(taskId)
                val task = ctx.task
                val handle = ctx.handle
                if (!handle.status().hasMetadata()) {
                    throw TorrentMetadataUnavailableException(taskId, "Metadata 尚未就绪")
                }
                // Only files already in selectedIndexes can stream; any other index fails as
                // INVALID_ARGUMENT before task fields change.
                if (!task.selectedIndexes.contains(fileIndex)) {
                    throw IllegalArgumentException("文件未被选择下载，无法边下边播")
                }
                // The stream fields are stored before the plan is built; negatives become 0 and
                // tailBytes defaults to 0. If applyStreamingPlan returns null the call fails as
                // TORRENT_METADATA_FAILED with these fields already set.
                task.streamingFileIndex = fileIndex
                task.streamPositionBytes = position.coerceAtLeast(0L)
                task.streamLookaheadBytes = lookahead.coerceAtLeast(0L)
                task.streamTailBytes = tail.coerceAtLeast(0L)
                val plan = DownloadManager.applyStreamingPlan(task, handle)
                    ?: throw TorrentMetadataUnavailableException(taskId, "缺少片段信息")
                Log.i("TorrentDownload", "streaming priority applied: ${shortHash(taskId)} file=$fileIndex position=$position lookahead=$lookahead tail=$tail hot=${plan.watchedFilePriorityRange}")
                // The event reports position, lookahead and tail as passed by Dart, before
                // clamping, and -1 for both window ends when the plan has no watched range.
                manager.dispatchEvent(
                    "piece_priority_applied",
                    task,
                    null,
                    mapOf(
                        "fileIndex" to fileIndex,
                        "positionBytes" to position,
                        "lookaheadBytes" to lookahead,
                        "tailBytes" to tail,
                        "playWindowFirst" to (plan.watchedFilePriorityRange?.first ?: -1),
                        "playWindowLast" to (plan.watchedFilePriorityRange?.last ?: -1),
                    ),
                )
                engine.session.getTask(taskId)?.toMap() ?: emptyMap()
            }
            "forceReannounce" -> {
                val taskId = requireString(call, "taskId")
                engine.ensureAvailable("forceReannounce")
                val manager = engine.session.downloadManager
                val handle = manager.requireTaskContext(taskId).handle
                // metadata 未就绪时只做 DHT announce。
                if (!handle.status().hasMetadata()) {
                    // Without metadata only a DHT announce is tried and the call returns early,
                    // before any tracker work.
                    runCatching { handle.forceDHTAnnounce() }
                        .onFailure { Log.w("TorrentDownload", "dht announce failed", it) }
                    Log.i("TorrentDownload", "peer discovery nudged (dht only): ${shortHash(taskId)}")
                    return emptyMap()
                }
                // 把尚未挂载的 tracker 逐个加入，再强制 tracker 与 DHT announce。
                val existing = handle.trackers().map { it.url() }
                // Candidates are DEFAULT_TRACKERS alone when no extra trackers are set, otherwise
                // the merge of extra and default lists.
                val candidates = if (TorrentTrackers.extraTrackers.isEmpty()) TorrentTrackers.DEFAULT_TRACKERS
                    else TorrentTrackers.mergeTrackers(TorrentTrackers.extraTrackers, TorrentTrackers.DEFAULT_TRACKERS)
                // existingSet doubles as the dedupe set: add returns false for URLs already
                // attached or already seen, so with attached [a] and candidates [a, b, b] only b
                // is added.
                val existingSet = existing.map { it.trim() }.filter { it.isNotEmpty() }.toHashSet()
                val newTrackers = candidates.map { it.trim() }
                    .filter { it.isNotEmpty() && existingSet.add(it) }
                for (url in newTrackers) {
                    runCatching { handle.addTracker(AnnounceEntry(url)) }.onFailure { Log.w("TorrentDownload", "add tracker failed", it) }
                }
                // added counts every URL attempted, including any whose addTracker failed and was
                // only logged.
                val added = newTrackers.size
                runCatching { handle.forceReannounce(0, -1, TorrentHandle.IGNORE_MIN_INTERVAL) }.onFailure { Log.w("TorrentDownload", "force reannounce failed", it) }
                runCatching { handle.forceDHTAnnounce() }.onFailure { Log.w("TorrentDownload", "dht announce failed", it) }
                Log.i("TorrentDownload", "peer discovery nudged: ${shortHash(taskId)} trackers+=$added total=${handle.trackers().size}")
                emptyMap()
            }
            "setPeerDiscovery" -> {
                val outgoingEncryption = call.argument<String>("outgoingEncryption")
                // Null entries are dropped and every other entry is stringified; an absent list is
                // passed on as null.
                val extraTrackers = call.argument<List<Any?>>("extraTrackers")?.mapNotNull { it?.toString() }
                engine.applyPeerSettings(outgoingEncryption, extraTrackers)
                emptyMap()
            }
            "parseDiagnostics" -> {
                val taskId = requireString(call, "taskId")
                // The diagnostics map from the engine is returned unchanged as the reply.
                engine.getDiagnostics(taskId)
            }
            "addMagnet" -> {
                val magnet = requireString(call, "magnet")
                // Without metadataBudgetMs the resolution budget is 40000 ms; any Number is
                // truncated to a Long.
                val timeoutMs = call.argument<Number>("metadataBudgetMs")?.toLong() ?: 40000L
                engine.ensureAvailable("addMagnet")
                val session = engine.session
                // Beyond ensureAvailable, the session must be running and hold a session manager,
                // or the call fails as TORRENT_ENGINE_UNAVAILABLE.
                if (!session.running || session.sessionManager == null) {
                    throw TorrentEngineUnavailableException("下载引擎不可用：addMagnet")
                }
                val task = session.metadataResolution.addMagnet(timeoutMs, magnet, allowReuse = true)
                // The reply holds only the task id, info hash and status rather than the full task
                // map.
                mapOf("taskId" to task.taskId, "infoHash" to task.infoHash, "status" to task.status)
            }
            else -> throw IllegalArgumentException("未知的引擎方法：${call.method}")
        }
    }

    companion object {

        private const val DEFAULT_MARKER = 0x00

        /**
         * 将异常映射为稳定错误码并释放 MethodChannel 结果回调。
         */
        internal fun replyError(
            result: MethodChannel.Result,
            e: Throwable,
            method: String,
        ) {
            // The first matching branch wins, so each engine exception gets its own code even if
            // it also extends IllegalArgumentException; anything unlisted is NATIVE_FAILURE.
            val code = when (e) {
                is TorrentEngineUnavailableException -> "TORRENT_ENGINE_UNAVAILABLE"
                is TorrentMetadataTimeoutException -> "TORRENT_METADATA_TIMEOUT"
                is TorrentMetadataUnavailableException -> "TORRENT_METADATA_FAILED"
                is TorrentTaskNotFoundException -> "TORRENT_NOT_FOUND"
                is IllegalArgumentException -> "INVALID_ARGUMENT"
                else -> "NATIVE_FAILURE"
            }
            // Details carry the method name and channel name, so Dart can tell which call failed
            // without parsing the message.
            result.error(
                code,
                e.message,
                mapOf("method" to method, "channel" to "com.pririnex.cwkj/torrent"),
            )
        }

        /**
         * 安全提取必填字符串参数，无效时抛 IllegalArgumentException。
         */
        private fun requireString(call: MethodCall, key: String): String {
            val value = call.argument<String>(key)
            // Blank strings such as only spaces count as missing, exactly like an absent or null
            // argument.
            if (value.isNullOrBlank()) throw IllegalArgumentException("缺少参数：$key")
            return value
        }

        /**
         * 安全提取必填整数参数。
         */
        private fun requireInt(call: MethodCall, key: String): Int {
            val value = call.argument<Number>(key) ?: throw IllegalArgumentException("缺少参数：$key")
            // Any Number is truncated, so 3.9 becomes 3, and a Long outside the Int range keeps
            // only its low 32 bits.
            return value.toInt()
        }

        /**
         * 安全提取必填长整数参数。
         */
        private fun requireLong(call: MethodCall, key: String): Long {
            val value = call.argument<Number>(key) ?: throw IllegalArgumentException("缺少参数：$key")
            // Any Number is accepted; fractional values are truncated, so 1024.9 becomes 1024.
            return value.toLong()
        }

        /**
         * 读取所选文件序号，忽略非数字项。
         */
        private fun readSelectedFileIndexes(call: MethodCall): List<Int> {
            // Example: [0, "x", 2.0, null] yields [0, 2]; duplicates and order are kept here, and
            // seedTask sorts and dedupes later.
            return call.argument<List<Any?>>("selectedFileIndexes")
                ?.mapNotNull { (it as? Number)?.toInt() }
                ?: emptyList()
        }
    }
}
