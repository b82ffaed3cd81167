/*
 * Holds the mutable state of one download task. Fields are @Volatile and the file list is
 * copy-on-write, so reads on other threads see the latest written value without locks. Per-file
 * progress comes from the fileDownloadedBytes snapshot, indexed by file index, and the query
 * methods combine it with files and selectedIndexes. toMap turns the current values into a plain
 * map with derived progress, ETA and per-file entries. Each field is read separately, so one map
 * can mix values from different updates.
 */
package com.pririnex.cwkj.torrent

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 下载任务的状态模型。
 */
class TorrentTask(
    val taskId: String,
    val infoHash: String,
    val source: String,
    @Volatile var savePath: String
) {
    @Volatile var name: String = ""
    @Volatile var status: String = "waiting"
    @Volatile var totalBytes: Long = 0L
    @Volatile var downloadedBytes: Long = 0L
    @Volatile var speed: Long = 0L
    @Volatile var uploadSpeed: Long = 0L
    @Volatile var errorCode: String? = null
    /**
     * Readers iterate a stable copy of the list while setFilePriority replaces entries in place.
     */
    val files: CopyOnWriteArrayList<TorrentFile> = CopyOnWriteArrayList(emptyList())
    @Volatile var activePeers: Int = 0
    @Volatile var activeSeeds: Int = 0
    @Volatile var dhtNodes: Int = 0
    @Volatile var resumed: Boolean = false
    @Volatile var pieceLength: Int? = null
    @Volatile var pieceCount: Int? = null
    @Volatile var downloadedBytesWhenActivated: Long = 0L
    @Volatile var activeSince: Long = 0L
    /**
     * Milliseconds since the epoch, taken when the object is created.
     */
    @Volatile var addedAt: Long = System.currentTimeMillis()
    @Volatile var streamPositionBytes: Long = 0L
    @Volatile var fileTreeLoaded: Boolean = false
    @Volatile var finished: Boolean = false
    @Volatile var stopping: Boolean = false
    @Volatile var paused: Boolean = false
    @Volatile var streamLookaheadBytes: Long = 0L
    @Volatile var lastSpeedSample: Long = 0L
    @Volatile var streamingFileIndex: Int? = null
    /** 逐文件已下载字节快照，按文件索引取值。 */
    @Volatile var fileDownloadedBytes: LongArray = LongArray(0)
    @Volatile var selectedIndexes: List<Int> = emptyList()
    /** Streaming tail bytes while streamingFileIndex is set (see prioritizeStreaming). */
    @Volatile var streamTailBytes: Long = 0L
    /** Metadata deadline in ms; 0 means addedAt + 45 s. */
    @Volatile var metadataDeadline: Long = 0L
    @Volatile var updatedAt: Long = 0L
    @Volatile var filePrioritiesApplied: Boolean = false
    @Volatile var resumeSavedOnComplete: Boolean = false
    @Volatile var lastProgressEventAt: Long = 0L

    /** 查某个文件的累计下载字节数，取快照值并夹住负数。 */
    fun getFileDownloadedBytes(index: Int): Long {
        // Any index outside the snapshot counts as 0, including every index while the snapshot is
        // still empty.
        val value = if (index in fileDownloadedBytes.indices) fileDownloadedBytes[index] else 0L
        return value.coerceAtLeast(0L)
    }

    /** 判断某个文件是否已经下载完整。 */
    fun isFileCompleted(index: Int): Boolean {
        // A file missing from files is never complete, while a file of size 0 counts as complete
        // at once.
        val size = files.firstOrNull { it.index == index }?.sizeBytes ?: return false
        if (size < 0) return false
        return getFileDownloadedBytes(index) >= size
    }

    /** 汇总所有选中文件：capPerFile 为 true 时按已下载字节（不超过文件大小）计，否则按文件大小计。 */
    fun getSelectedDownloadedBytes(capPerFile: Boolean): Long {
        var total = 0L
        for (index in selectedIndexes) {
            // Example: a 100-byte file with 150 snapshot bytes adds 100 when capPerFile is true,
            // and a selected index missing from files adds 0 in both modes.
            val size = files.firstOrNull { it.index == index }?.sizeBytes ?: 0L
            val downloaded = if (capPerFile) {
                getFileDownloadedBytes(index).coerceAtMost(size)
            } else {
                size
            }
            total += downloaded
        }
        return total
    }

    /** 组装任务快照。 */
    fun toMap(): Map<String, Any?> {
        // Progress is downloaded / total clamped to 0..1, or 0 when total is 0. ETA uses integer
        // division, so 5000 bytes left at 2000 per second gives 2, and it is null when speed or
        // total is 0.
        val progress = if (totalBytes <= 0) 0.0 else (downloadedBytes.toDouble() / totalBytes).coerceIn(0.0, 1.0)
        val eta = if (speed > 0 && totalBytes > 0) {
            (totalBytes - downloadedBytes).coerceAtLeast(0L) / speed
        } else {
            null
        }
        return mapOf(
            "taskId" to taskId,
            "infoHash" to infoHash,
            "name" to name,
            "status" to status,
            "progress" to progress,
            "downloadedBytes" to downloadedBytes,
            "totalBytes" to totalBytes,
            "speed" to speed,
            "uploadSpeed" to uploadSpeed,
            "etaSeconds" to eta,
            "errorCode" to errorCode,
            "activePeers" to activePeers,
            "activeSeeds" to activeSeeds,
            "dhtNodes" to dhtNodes,
            "resumed" to resumed,
            "pieceLength" to pieceLength,
            "pieceCount" to pieceCount,
            "files" to files.map { f ->
                val currentDownloadedBytes = getFileDownloadedBytes(f.index)
                val resolvedFile = files.firstOrNull { it.index == f.index }
                val localPath = if (resolvedFile == null) {
                    ""
                } else {
                    // Trailing slashes are stripped from savePath before joining, so "dl/" and
                    // "a/b.mkv" give "dl/a/b.mkv". An empty or all-slash savePath leaves the file
                    // path unchanged.
                    savePath
                        .trimEnd('/')
                        .takeIf { it.isNotEmpty() }
                        ?.let { "$it/${resolvedFile.path}" }
                        ?: resolvedFile.path
                }
                mapOf(
                    "fileIndex" to f.index,
                    "path" to f.path,
                    "name" to f.name,
                    "size" to f.sizeBytes,
                    "downloadedBytes" to currentDownloadedBytes,
                    "priority" to f.priority,
                    "selected" to selectedIndexes.contains(f.index),
                    "completed" to isFileCompleted(f.index),
                    "localPath" to localPath
                )
            }
        )
    }

    /**
     * The matching entry is swapped for a copy carrying the new priority; an unknown index is
     * ignored, and selectedIndexes is not touched.
     */
    fun setFilePriority(index: Int, priority: Int) {
        val existingIndex = files.indexOfFirst { it.index == index }
        if (existingIndex >= 0) {
            val existing = files[existingIndex]
            val updated = TorrentFile(
                sizeBytes = existing.sizeBytes,
                offsetBytes = existing.offsetBytes,
                index = existing.index,
                priority = priority,
                path = existing.path,
                name = existing.name
            )
            files[existingIndex] = updated
        }
    }
}
