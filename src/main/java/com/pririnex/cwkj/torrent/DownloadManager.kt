/*
 * Keeps libtorrent4j handles and the app's task records in step: each syncTasks pass reads every
 * active task's handle status, moves the task between queued, downloading, completed and failed,
 * copies progress and rates into it and emits events through the session's event sink. Resume data
 * goes out through requestResumeSave, which raises a shared pending counter that the alert
 * listener lowers; persistResumeData packs the alert's have-pieces into a byte bitfield for the
 * resume store, and applyResumeData does the reverse when a torrent is re-added. Companion helpers
 * set file and piece priorities, either for whole selected files or around a streaming position
 * with piece deadlines.
 */
package com.pririnex.cwkj.torrent

import android.util.Log

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.AlertListener
import org.libtorrent4j.FileStorage
import org.libtorrent4j.MoveFlags
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionManager
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.SaveResumeDataAlert
import org.libtorrent4j.swig.bitfield
import org.libtorrent4j.swig.remove_flags_t

/**
 * 下载管理器
 *
 * 负责任务状态定时同步、文件/分片优先级设置与续传数据持久化。
 */
internal class DownloadManager(
    val torrentSession: TorrentSession,
    val progressListener: (activeTasks: Int, completedTasks: Int) -> Unit,
    val resumeStore: TorrentResumeStore,
) {

    /**
     * Null means the engine is unavailable: syncTasks and flushResumeData then return at once and
     * requireTaskContext throws.
     */
    @Volatile
    var session: SessionManager? = null
    /**
     * Counts save-resume requests not yet answered by an alert; syncTasks issues periodic saves
     * only while it is below 4, and flushResumeData polls it down to zero.
     */
    private val pendingResumeSaves = AtomicInteger(0)
    /**
     * Millisecond time of the last save request per task id, used by syncTasks to space requests
     * at least 30 s apart; empty ids are never recorded.
     */
    val lastResumeSaveTimes = ConcurrentHashMap<String, Long>()
    /**
     * Only syncTasks reads and writes this, to post DHT stats at most once every 5000 ms.
     */
    private var lastDhtPostTime: Long = 0L

    /**
     * Receives only the alert types returned by types() below.
     */
    val resumeDataListener = object : AlertListener {
        override fun alert(alert: Alert<*>) {
            // A save or a failed save decrements the counter, so a failed save still frees its slot
            // for the cap in syncTasks and the wait in flushResumeData. A rejected fast-resume
            // answers no save request and leaves the counter alone.
            if (alert.type() != AlertType.FASTRESUME_REJECTED) pendingResumeSaves.decrementAndGet()
            // Only a successful save carries params to persist; failed or rejected saves are just
            // logged.
            if (alert is SaveResumeDataAlert) {
                persistResumeData(alert)
            } else {
                Log.w(TAG, "resume data alert: ${alert.message()}")
            }
        }

        override fun types(): IntArray = intArrayOf(
            AlertType.SAVE_RESUME_DATA.swig(),
            AlertType.SAVE_RESUME_DATA_FAILED.swig(),
            AlertType.FASTRESUME_REJECTED.swig(),
        )
    }

    /** 向引擎事件通道派发任务事件 */
    fun dispatchEvent(type: String, task: TorrentTask, message: String?, extra: Map<String, Any?>) {
        // LinkedHashMap keeps the base keys first; extra is added afterwards, so an extra key such
        // as "message" overwrites the base value.
        val event = LinkedHashMap<String, Any?>(
            mapOf(
                "type" to type,
                "occurredAt" to System.currentTimeMillis(),
                "taskId" to task.taskId,
                "snapshot" to task.toMap(),
                "message" to message,
            ),
        )
        event.putAll(extra)
        // A throwing sink is caught and logged so one bad listener cannot abort the sync pass that
        // dispatched the event.
        try {
            torrentSession.eventSink?.invoke(event)
        } catch (error: Throwable) {
            Log.w("TorrentSession", "dispatch engine event failed", error)
        }
    }

    /**
     * Returns early for a task already "failed", so the first error code is kept and no second
     * task_failed event is sent.
     */
    fun failTask(task: TorrentTask, code: String) {
        if (task.status == "failed") return
        task.status = "failed"
        task.errorCode = code
        task.speed = 0L
        Log.w(TAG, "download failed: ${shortHash(task.taskId)} code=$code")
        dispatchEvent("task_failed", task, "下载失败：$code", emptyMap())
    }

    /** 定时同步所有任务的内核状态 */
    fun syncTasks(now: Long) {
        val current = session ?: return
        // Example: with the last post at 0, passes at 3000 skip the post and the first pass at or
        // after 5000 posts again.
        if (now - lastDhtPostTime >= 5000L) {
            lastDhtPostTime = now
            runCatching { current.postDhtStats() }.exceptionOrNull()?.let { error ->
                Log.w(TAG, "dht stats post failed", error)
            }
        }
        // Read once per pass and copied into every task.
        val dhtNodes = current.dhtNodes().toInt()
        var activeCount = 0
        var completedCount = 0
        // A pass counts tasks to report: activeCount for those still working, completedCount for
        // finished tasks whose file tree is loaded.
        for (task in torrentSession.getActiveTasks()) {
            task.dhtNodes = dhtNodes
            val handle = findHandle(current, task)
            if (handle == null) {
                // A task with no handle fails only if it is unfinished, has no file tree and is at
                // least 120000 ms old; for addedAt 10000 that is any pass with now >= 130000.
                if (!task.finished && !task.fileTreeLoaded && now - task.addedAt >= 120000L) {
                    failTask(task, "TORRENT_METADATA_TIMEOUT")
                }
                continue
            }
            val status = handle.status()
            // A finished task is refreshed as completed once metadata and a file tree exist, but
            // this branch sends no event and never counts it as active.
            if (task.finished) {
                if (status.hasMetadata() && (task.fileTreeLoaded || loadFileTree(task, handle))) {
                    if (!task.filePrioritiesApplied) {
                        applyFilePriorities(handle, task, false)
                    }
                    task.fileDownloadedBytes = handle.fileProgress()
                    task.downloadedBytes = task.getSelectedDownloadedBytes(true)
                    task.totalBytes = task.getSelectedDownloadedBytes(false)
                    task.status = "completed"
                    task.speed = 0L
                    task.uploadSpeed = status.uploadRate().toLong()
                    task.activePeers = status.numPeers()
                    task.activeSeeds = status.numSeeds()
                    // task.finished is already true here, so this counts the task only when the
                    // file-tree flag is set after loading.
                    if (task.finished && task.fileTreeLoaded) {
                        completedCount++
                    }
                }
            } else if (!status.hasMetadata()) {
                // The same 120 s metadata timeout as the no-handle case; before it, the task is
                // set to queued and the event fires only on the change.
                if (now - task.addedAt >= 120000L) {
                    failTask(task, "TORRENT_METADATA_TIMEOUT")
                } else if (task.status != "queued") {
                    task.status = "queued"
                    dispatchEvent("task_state_changed", task, "等待 Metadata", emptyMap())
                }
            } else if (!task.fileTreeLoaded && !loadFileTree(task, handle)) {
                failTask(task, "TORRENT_TASK_FAILED")
            } else {
                if (!task.filePrioritiesApplied) {
                    applyFilePriorities(handle, task, false)
                }
                task.fileDownloadedBytes = handle.fileProgress()
                task.downloadedBytes = task.getSelectedDownloadedBytes(true)
                task.totalBytes = task.getSelectedDownloadedBytes(false)
                task.speed = status.downloadRate().toLong()
                task.uploadSpeed = status.uploadRate().toLong()
                task.activePeers = status.numPeers()
                task.activeSeeds = status.numSeeds()
                // 限制同时进行的续传数据保存请求数量
                if (pendingResumeSaves.get() < 4) {
                    // A task never saved defaults to 0, so it is eligible on the first pass where
                    // now >= 30000 and the handle reports unsaved changes.
                    val lastSave = lastResumeSaveTimes[task.taskId] ?: 0L
                    if (now - lastSave >= 30000L && handle.needSaveResumeData()) {
                        requestResumeSave(handle, task.taskId)
                    }
                }
                // An engine error fails the task before the completion check, so a broken handle
                // is never reported as completed.
                val errorCode = status.errorCode()
                if (errorCode != null && errorCode.isError) {
                    failTask(task, "TORRENT_TASK_FAILED")
                } else {
                    // Needs a non-empty selection and file list; with nothing selected this branch
                    // never marks the task completed.
                    val allSelectedDone = task.selectedIndexes.isNotEmpty() &&
                        task.files.isNotEmpty() &&
                        task.selectedIndexes.all { task.isFileCompleted(it) }
                    if (allSelectedDone) {
                        if (task.status != "completed") {
                            task.status = "completed"
                            task.speed = 0L
                            task.uploadSpeed = 0L
                            // Only the first completion requests a save, and that request skips
                            // both the cap of 4 and the 30 s spacing.
                            if (!task.resumeSavedOnComplete) {
                                task.resumeSavedOnComplete = true
                                requestResumeSave(handle, task.taskId)
                            }
                            Log.i(TAG, "download completed: ${shortHash(task.taskId)}")
                            dispatchEvent("task_completed", task, "下载完成", emptyMap())
                        }
                    } else if (task.status != "paused" && task.status != "downloading") {
                        task.status = "downloading"
                        dispatchEvent("task_state_changed", task, "开始下载", emptyMap())
                    }
                    // Completed, paused and failed tasks are left out of activeCount.
                    if (task.status == "queued" || task.status == "downloading" ||
                        task.status == "parsing" || task.status == "verifying"
                    ) {
                        activeCount++
                        if (now - task.lastProgressEventAt >= 1000L) {
                            task.lastProgressEventAt = now
                            dispatchEvent("task_progress", task, null, emptyMap())
                        }
                    }
                }
            }
        }
        // Runs on every pass that has a session, even when both counts are zero.
        progressListener(activeCount, completedCount)
    }

    fun requestResumeSave(handle: TorrentHandle, taskId: String) {
        try {
            // Incremented before asking the handle so an answering alert cannot decrement first;
            // the catch below undoes it if the request throws.
            pendingResumeSaves.incrementAndGet()
            if (taskId.isNotEmpty()) {
                // The time is stored before the request, so a throwing request still delays the
                // next periodic attempt by 30 s.
                lastResumeSaveTimes[taskId] = System.currentTimeMillis()
            }
            handle.saveResumeData(TorrentHandle.ONLY_IF_MODIFIED)
        } catch (error: RuntimeException) {
            pendingResumeSaves.decrementAndGet()
            Log.w(TAG, "request save resume data failed", error)
        }
    }

    /**
     * Each missing layer (session, task record, live handle) raises its own exception so callers
     * can tell them apart.
     */
    fun requireTaskContext(taskId: String): TaskContext {
        val current = session ?: throw TorrentEngineUnavailableException("下载引擎不可用：getTaskSnapshot")
        val task = torrentSession.getTask(taskId) ?: throw TorrentTaskNotFoundException(taskId, "任务不存在")
        val handle = findHandle(current, task) ?: throw TorrentTaskNotFoundException(taskId, "任务不在内核会话中")
        return TaskContext(current, task, handle)
    }

    /** 请求保存续传数据并等待其写入完成（最多 3 秒） */
    fun flushResumeData(tasks: ArrayList<TorrentTask>) {
        // Requests a save for every task that has a handle, ignoring the cap and spacing used by
        // syncTasks, then blocks the calling thread.
        val current = session ?: return
        for (task in tasks) {
            val handle = findHandle(current, task) ?: continue
            requestResumeSave(handle, task.taskId)
        }
        val deadline = System.currentTimeMillis() + 3000L
        // Polls every 50 ms for up to 3000 ms; the counter also includes requests issued earlier
        // by syncTasks, and whatever is left at the deadline is only logged.
        while (pendingResumeSaves.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50L)
            } catch (error: InterruptedException) {
                // Restores the interrupt flag and returns without the final log line.
                Thread.currentThread().interrupt()
                return
            }
        }
        Log.i(TAG, "resume data flushed: pending=${pendingResumeSaves.get()}")
    }

    // ──────── Private helpers ────────

    private fun persistResumeData(alert: SaveResumeDataAlert) {
        try {
            val params = alert.params()
            val infoHashes = params.infoHashes
            // Only torrents with a v1 hash are persisted; its lowercase hex is the key used to
            // look up the task.
            if (!infoHashes.hasV1()) return
            val infoHash = infoHashes.v1.toHex().lowercase()
            val have = params.swig().get_have_pieces()
            val numPieces = have.size()
            if (numPieces <= 0) return

            val flags = BooleanArray(numPieces) { idx -> have.get_bit(idx) }
            val task = torrentSession.getTask(infoHash)
            // Each field falls back from the alert params to the task record, then to an empty
            // value; pieceLength is 0 when no task matches.
            val resumeName = params.name ?: task?.name ?: ""
            val resumeSavePath = params.savePath ?: task?.savePath ?: ""
            val resumeTrackers = params.trackers ?: emptyList()
            val resumePieceLen = task?.pieceLength ?: 0
            // 分片位图按高位优先打包
            val pieceBitfield = ByteArray((numPieces + 7) / 8)
            // Example: 10 pieces need (10+7)/8 = 2 bytes, and piece 9 sets mask 128 shr 1 = 64 in
            // byte 1.
            for (index in 0 until numPieces) {
                if (flags[index]) {
                    pieceBitfield[index / 8] = (pieceBitfield[index / 8].toInt() or (128 shr (index % 8))).toByte()
                }
            }
            // Stored as numbers; any priority other than the four listed, DEFAULT included, is
            // saved as 4.
            val filePriorities = params.filePriorities().map { priority ->
                when (priority) {
                    Priority.IGNORE -> 0
                    Priority.LOW -> 1
                    Priority.SIX -> 6
                    Priority.TOP_PRIORITY -> 7
                    else -> 4
                }
            }
            val resume = TorrentResumeData(
                infoHash,
                savePath = resumeSavePath,
                name = resumeName,
                filePaths = task?.files?.map { it.path } ?: emptyList(),
                numPieces = numPieces,
                pieceLength = resumePieceLen,
                pieceBitfield = pieceBitfield,
                filePriorities = ArrayList(filePriorities),
                fileFlags = task?.selectedIndexes ?: emptyList(),
                totalSize = task?.totalBytes ?: 0L,
            )
            resumeStore.save(resume)
            Log.i(TAG, "resume data saved: ${shortHash(infoHash)} pieces=${resume.countCompletedPieces()}/$numPieces")
        } catch (error: RuntimeException) {
            Log.w(TAG, "persist resume data failed", error)
        }
    }

    /**
     * Exposes one torrent file as a byte range inside the torrent's piece space: fileOffset is
     * where the file starts in the concatenated data, so a caller can map a byte position to a
     * piece using pieceLength and check it with hasPiece.
     */
    class HandleStreamSource(
        val handle: TorrentHandle,
        storage: FileStorage,
        fileIndex: Int,
    ) : LocalStreamSource {
        /**
         * Built once from the save path at construction, so a later storage move does not update
         * it.
         */
        override val filePath: String = java.io.File(handle.savePath(), storage.filePath(fileIndex)).absolutePath
        override val fileSize: Long = storage.fileSize(fileIndex)
        override val fileOffset: Long = storage.fileOffset(fileIndex)
        override val pieceLength: Long = storage.pieceLength().toLong()

        /**
         * Any exception from the handle is reported as the piece being absent.
         */
        override fun hasPiece(pieceIndex: Int): Boolean {
            return runCatching { handle.havePiece(pieceIndex) }.getOrDefault(false)
        }
    }

    data class TaskContext(
        val sessionManager: SessionManager,
        val task: TorrentTask,
        val handle: TorrentHandle,
    )

    companion object {
        private const val TAG = "TorrentDownload"

        @JvmField
        val REMOVE_WITH_FILES: remove_flags_t = remove_flags_t.from_int(1)

        /** 应用文件优先级，并在非流式播放时按所选文件恢复分片优先级 */
        fun applyFilePriorities(handle: TorrentHandle, task: TorrentTask, sequential: Boolean) {
            // When the task has no files this yields an empty array, so neither file nor piece
            // priorities change, yet the task is still marked applied below.
            val priorities = filePriorities(task)
            if (priorities.isNotEmpty()) {
                handle.prioritizeFiles(priorities)
                // Without streaming, piece priorities are rebuilt from the selected files' spans:
                // pieces outside every selected file become IGNORE and pieces a selected file
                // touches become DEFAULT.
                if (task.streamingFileIndex == null) {
                    val storage = handle.torrentFile().files()
                    val numPieces = storage.numPieces()
                    val pieceLength = storage.pieceLength()
                    if (numPieces > 0 && pieceLength > 0) {
                        val spans = collectFileSpans(storage, task.selectedIndexes)
                        val piecePriorities = Array(numPieces) { Priority.IGNORE }
                        for (span in spans) {
                            if (!span.selected) continue
                            val pieces = toPieceSpan(span, pieceLength, numPieces) ?: continue
                            for (piece in pieces.first..pieces.last) {
                                // Only raises a priority, so a boundary piece shared with an
                                // unselected file stays DEFAULT.
                                if (Priority.DEFAULT.ordinal > piecePriorities[piece].ordinal) {
                                    piecePriorities[piece] = Priority.DEFAULT
                                }
                            }
                        }
                        // Removes deadlines a streaming plan may have set.
                        handle.clearPieceDeadlines()
                        if (piecePriorities.isNotEmpty()) {
                            handle.prioritizePieces(piecePriorities)
                        }
                        val wanted = piecePriorities.count { it != Priority.IGNORE }
                        Log.i(TAG, "piece priorities restored: ${shortHash(task.taskId)} wanted=$wanted/$numPieces")
                    }
                }
            }
            // The sequential flag is only set here, never cleared.
            if (sequential) {
                handle.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
            }
            task.filePrioritiesApplied = true
            // Records priority 4 for selected files on the task; unselected entries are not reset
            // here.
            for (index in task.selectedIndexes) {
                task.setFilePriority(index, 4)
            }
            // Runs after the file-level priorities so the streaming plan's piece priorities and
            // deadlines override them.
            if (task.streamingFileIndex != null) {
                applyStreamingPlan(task, handle)
            }
        }

        fun applyResumeData(params: AddTorrentParams, resume: TorrentResumeData): Boolean {
            val numPieces = resume.numPieces
            // Returns false and leaves params untouched when there is nothing to apply or the
            // bitfield is short; for example 10 pieces need at least 2 bytes.
            if (numPieces <= 0 || resume.pieceBitfield.isEmpty()) return false
            if (resume.pieceBitfield.size < (numPieces + 7) / 8) {
                Log.w(TAG, "resume bitfield too short: ${shortHash(resume.infoHash)}")
                return false
            }

            try {
                val have = bitfield(numPieces, false)
                for (index in 0 until numPieces) {
                    if (resume.hasPiece(index)) {
                        have.set_bit(index)
                    }
                }
                // The only change to params, made after the whole bitfield is built, so a failure
                // earlier leaves them as they were.
                params.swig().set_have_pieces(have)
                Log.i(TAG, "resume applied: ${shortHash(resume.infoHash)} pieces=${resume.countCompletedPieces()}/$numPieces")
            } catch (error: RuntimeException) {
                Log.w(TAG, "apply resume data failed: ${shortHash(resume.infoHash)}", error)
                return false
            }
            return true
        }

        /** 为流式播放文件设置分片优先级与截止时间 */
        fun applyStreamingPlan(task: TorrentTask, handle: TorrentHandle): StreamingPlan? {
            // Tasks that are not streaming get no plan.
            val fileIndex = task.streamingFileIndex ?: return null
            try {
                val storage = handle.torrentFile().files()
                val plan = buildPriorityPlan(
                    storage.numPieces(),
                    storage.pieceLength(),
                    collectFileSpans(storage, task.selectedIndexes),
                    fileIndex,
                    task.streamPositionBytes,
                    task.streamLookaheadBytes,
                    task.streamTailBytes,
                )
                val deadlinePieces = plan.watchedFilePriorityRange
                val piecePriorities = plan.priorities
                if (piecePriorities.isEmpty()) return null
                // The plan is applied only when it has a watched-file range; otherwise the handle
                // is left unchanged and null is returned.
                if (deadlinePieces != null) {
                    handle.prioritizePieces(piecePriorities)
                    // Priorities are set, then old deadlines cleared, then each watched piece gets
                    // a 1000 ms deadline.
                    handle.clearPieceDeadlines()
                    for (piece in deadlinePieces) {
                        handle.setPieceDeadline(piece, 1000)
                    }
                    return plan
                }
            } catch (error: RuntimeException) {
                Log.w(TAG, "apply streaming plan failed: ${shortHash(task.taskId)}", error)
            }
            return null
        }

        /**
         * Indexed by file index rather than list position: size is the highest index + 1 and gaps
         * stay IGNORE, so files 0 and 2 with 2 selected give [IGNORE, IGNORE, DEFAULT].
         */
        fun filePriorities(task: TorrentTask): Array<Priority> {
            val files = task.files.toList()
            if (files.isEmpty()) return emptyArray()
            val size = files.maxOf { it.index } + 1
            val priorities = Array(size) { Priority.IGNORE }
            for (file in files) {
                priorities[file.index] =
                    if (task.selectedIndexes.contains(file.index)) Priority.DEFAULT else Priority.IGNORE
            }
            return priorities
        }

        fun findHandle(manager: SessionManager, task: TorrentTask): TorrentHandle? {
            // Handles that are no longer valid are treated the same as missing ones.
            return manager.find(Sha1Hash.parseHex(task.infoHash))?.takeIf { it.isValid }
        }

        fun relocateStorage(handle: TorrentHandle, savePath: String, taskId: String) {
            // Storage moves only when the path differs, replacing existing files at the target;
            // upload mode is cleared in either case and each step logs its own failure.
            if (handle.savePath() != savePath) {
                try {
                    handle.moveStorage(savePath, MoveFlags.ALWAYS_REPLACE_FILES)
                    Log.i(TAG, "torrent storage relocated: ${shortHash(taskId)}")
                } catch (error: RuntimeException) {
                    Log.w(TAG, "relocate torrent storage failed: ${shortHash(taskId)}", error)
                }
            }
            try {
                handle.unsetFlags(TorrentFlags.UPLOAD_MODE)
            } catch (error: RuntimeException) {
                Log.w(TAG, "clear upload mode failed: ${shortHash(taskId)}", error)
            }
        }
    }
}
