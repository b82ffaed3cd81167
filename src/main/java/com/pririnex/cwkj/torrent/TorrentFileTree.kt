/*
 * Builds a TorrentTask's file list from a handle's torrent metadata, skipping padding entries and
 * giving each kept file priority 4 if its index is in task.selectedIndexes, else 0. The task is
 * changed only after at least one real file is found, so a false return leaves it as it was.
 */
package com.pririnex.cwkj.torrent

import org.libtorrent4j.TorrentHandle

/**
 * 从种子文件树填充 [TorrentTask]。
 *
 * 跳过 libtorrent 为块对齐插入的 padding 文件（[org.libtorrent4j.FileStorage.padFileAt]）。
 *
 * @return 元数据有效且至少有 1 个非 padding 文件时返回 true。
 */
internal fun loadFileTree(task: TorrentTask, handle: TorrentHandle): Boolean {
    val info = handle.torrentFile()
    if (!info.isValid) return false
    val fs = info.files()
    val selected = task.selectedIndexes
    val files = ArrayList<TorrentFile>(fs.numFiles())
    // Indices keep libtorrent's numbering, so a pad file at 1 yields files indexed 0 and 2.
    for (i in 0 until fs.numFiles()) {
        if (fs.padFileAt(i)) continue  // 跳过块对齐 padding
        val path = fs.filePath(i)          // 相对路径（含顶层目录）
        val name = fs.fileName(i)
        val size = fs.fileSize(i)
        val priority = if (i in selected) 4 else 0   // 已选文件优先级 4，其余 0(不下载)
        val offset = fs.fileOffset(i)
        files.add(TorrentFile(sizeBytes = size, offsetBytes = offset, index = i, priority = priority, path = path, name = name))
    }
    if (files.isEmpty()) return false  // 无真实文件，视为不可用

    task.name = info.name()
    task.totalBytes = info.totalSize()
    task.pieceLength = info.pieceLength()
    task.pieceCount = fs.numPieces()
    task.files.clear()
    task.files.addAll(files)
    task.fileTreeLoaded = true
    return true
}
