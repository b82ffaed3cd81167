/*
 * Builds per-piece download priorities for streaming one file of a torrent, and turns file byte
 * ranges into piece ranges. collectFileSpans lists the non-pad files with their offsets, sizes and
 * selection. buildPriorityPlan maps each span through toPieceSpan, lays down a baseline, then
 * overlays windows at the playback position and at the file end. Every write goes through
 * applyPriority, which only raises a piece's priority, so a later, lower overlay never undoes an
 * earlier, higher one.
 */
package com.pririnex.cwkj.torrent

import org.libtorrent4j.FileStorage
import org.libtorrent4j.Priority

/**
 * 根据当前选中文件和播放位置生成极简点播优先级计划。
 *
 * 优先级分四层：
 * - TOP：播放位置处的起播窗口
 * - SIX：起播窗口之后的预读窗口，以及目标文件尾部
 * - LOW：当前播放文件的其余片
 * - IGNORE：其他文件
 */
internal fun buildPriorityPlan(
    pieceCount: Int,
    pieceLength: Int,
    fileSpans: List<TorrentFileSpan>,
    watchedFileIndex: Int,
    positionBytes: Long,
    lookaheadBytes: Long,
    tailBytes: Long
): StreamingPlan {
    // With no pieces or a non-positive piece length, the plan is empty and reports no window.
    if (pieceCount <= 0 || pieceLength <= 0) {
        return StreamingPlan(
            priorities = emptyArray(),
            watchedFilePriorityRange = null
        )
    }

    val priorities: Array<Priority> = Array(pieceCount) { StreamingPriority.IGNORE }

    // 第一步：当前播放文件的片标成 LOW 作为基线，其他文件保持 IGNORE。
    // 这里的 LOW 只作为基线优先级，后面还会被当前文件的 SIX/TOP 覆盖。
    for (span in fileSpans) {
        // Spans that give no piece range, such as zero-size files, are skipped and leave their
        // pieces as they are.
        val range = toPieceSpan(span, pieceLength, pieceCount) ?: continue
        val priority = when {
            !span.selected -> StreamingPriority.IGNORE
            span.index != watchedFileIndex -> StreamingPriority.IGNORE
            else -> StreamingPriority.LOW
        }
        applyPriority(priorities, range.first..range.last, priority)
    }

    // If the watched index is absent or covers no pieces, only the baseline is returned, with no
    // window.
    val targetSpan = fileSpans.firstOrNull { it.index == watchedFileIndex }
    val targetPieceSpan = targetSpan?.let { toPieceSpan(it, pieceLength, pieceCount) }
    if (targetSpan == null || targetPieceSpan == null) {
        return StreamingPlan(
            priorities = priorities,
            watchedFilePriorityRange = null
        )
    }

    val firstPiece = targetPieceSpan.first
    val lastPiece = targetPieceSpan.last
    val filePieceCount = lastPiece - firstPiece + 1

    // 如果目标文件没有被选中，就不应该再为它加 TOP/SIX，只保留基线优先级即可。
    if (!targetSpan.selected) {
        return StreamingPlan(
            priorities = priorities,
            watchedFilePriorityRange = null
        )
    }

    // The position is capped at the file's last byte, so a position past the end still lands
    // inside the file; approxPiece is then clamped to the file's own pieces.
    val playbackOffset = positionBytes.coerceAtMost((targetSpan.sizeBytes - 1L).coerceAtLeast(0L))
    val playbackFileOffset = targetSpan.offsetBytes + playbackOffset
    // 把播放位置换算成当前文件内部的片坐标，后续所有窗口都围绕这个位置展开。
    val approxPiece = (playbackFileOffset / pieceLength.toLong()).toInt().coerceIn(firstPiece, lastPiece)

    // 预读窗口的 piece 数：按给定字节数向上取整换算，未给出时覆盖整个目标文件。
    val topWindowPieces = lookaheadBytes
        .takeIf { it > 0L }
        ?.let { bytes ->
            val pieceNeeded = (bytes + pieceLength - 1L) / pieceLength.toLong()
            pieceNeeded.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
        ?: filePieceCount

    // TOP 起播窗口取预读窗口的三分之一，至少 1 个 piece。
    val readWindowPieces = (topWindowPieces / 3L).coerceAtLeast(1L).toInt()

    // Example with pieceLength 1000, lookaheadBytes 10000, approxPiece 50 and a file covering
    // pieces 0..100: topWindowPieces is 10 and readWindowPieces is 3. That makes topRange 50..52
    // and the read window 53..59, and with tailBytes 0 the tail is 99..100.
    val topEnd = (approxPiece + readWindowPieces - 1).coerceAtMost(lastPiece)
    val topRange = approxPiece..topEnd

    val readWindowEnd = (approxPiece + topWindowPieces - 1).coerceAtMost(lastPiece)
    val readWindowStart = topEnd + 1
    // Near the file end, topEnd can reach readWindowEnd, which leaves no room for a read window,
    // so it becomes null.
    val readWindow = if (readWindowStart <= readWindowEnd) readWindowStart..readWindowEnd else null

    // tail 窗口单独覆盖文件尾部：按给定字节数换算，至少 2 个 piece、最多整个文件；未给出时取 2 个 piece。
    val tailPieces = tailBytes
        .takeIf { it > 0L }
        ?.let { bytes ->
            ((bytes + pieceLength - 1L) / pieceLength.toLong())
                .coerceAtLeast(2L)
                .coerceAtMost(filePieceCount.toLong())
                .toInt()
        }
        ?: 2
    // Clamping to firstPiece keeps the tail inside a file that has fewer pieces than tailPieces.
    val tailStart = (lastPiece - tailPieces + 1).coerceAtLeast(firstPiece)
    val tailRange = tailStart..lastPiece

    // 三段式优先级的含义：
    // - topRange: 播放位置处的起播窗口
    // - readWindow: 当前播放点后面的连续预取窗口
    // - tailRange: 文件尾窗口
    applyPriority(priorities, topRange, StreamingPriority.TOP)
    if (readWindow != null) {
        applyPriority(priorities, readWindow, StreamingPriority.SIX)
    }
    applyPriority(priorities, tailRange, StreamingPriority.SIX)

    // Only the TOP range is reported as the watched file's window; the read and tail windows show
    // up only in the priorities.
    return StreamingPlan(
        priorities = priorities,
        watchedFilePriorityRange = topRange
    )
}

/**
 * Pad files are left out, so span indexes keep the storage's numbering, with gaps where pad files
 * sit. Selection is only a membership test on selectedIndexes, so duplicates there change nothing.
 */
internal fun collectFileSpans(
    fileStorage: FileStorage,
    selectedIndexes: List<Int>
): List<TorrentFileSpan> {
    val spans = ArrayList<TorrentFileSpan>(fileStorage.numFiles())
    for (index in 0 until fileStorage.numFiles()) {
        if (fileStorage.padFileAt(index)) continue
        spans.add(
            TorrentFileSpan(
                index = index,
                offsetBytes = fileStorage.fileOffset(index),
                sizeBytes = fileStorage.fileSize(index),
                selected = selectedIndexes.contains(index)
            )
        )
    }
    return spans
}

/**
 * 把文件字节范围转换成它覆盖的片区间。
 */
internal fun toPieceSpan(span: TorrentFileSpan, pieceLength: Int, pieceCount: Int): PieceSpan? {
    if (pieceLength <= 0 || pieceCount <= 0 || span.sizeBytes <= 0 || span.offsetBytes < 0) return null
    // The first piece is offset / pieceLength and the last is (offset + size - 1) / pieceLength,
    // both clamped into 0..pieceCount-1 with last never before first. Example: offset 2500, size
    // 3000, pieceLength 1000 gives 2..5.
    val rawFirstPiece = (span.offsetBytes / pieceLength.toLong()).toInt()
    val lastByteExclusive = span.offsetBytes + span.sizeBytes - 1
    val rawLastPiece = (lastByteExclusive / pieceLength.toLong()).toInt()
    // A negative first piece after the Int conversion makes the whole span unusable.
    if (rawFirstPiece < 0) return null
    val firstPiece = rawFirstPiece.coerceAtMost(pieceCount - 1)
    val lastPiece = rawLastPiece.coerceIn(firstPiece, pieceCount - 1)
    return PieceSpan(firstPiece, lastPiece)
}

internal fun applyPriority(
    priorities: Array<Priority>,
    range: IntRange,
    priority: Priority
) {
    for (index in range) {
        // Indexes outside the array are skipped, so a range may run past either end.
        if (index !in priorities.indices) continue
        // Only a higher ordinal replaces the current entry; an equal or lower priority leaves it
        // unchanged.
        if (priority.ordinal > priorities[index].ordinal) {
            priorities[index] = priority
        }
    }
}
