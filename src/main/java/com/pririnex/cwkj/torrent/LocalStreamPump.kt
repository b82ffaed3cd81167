/*
 * Copies a byte range of a file that is still downloading to an HTTP output, one piece-bounded
 * chunk at a time. For each chunk it maps the file position to a torrent piece. If that piece is
 * missing, it sets deadlines on the pieces ahead and polls until the piece arrives, the handle
 * becomes invalid, or 15 seconds pass. It then reads the chunk from disk, counts zero bytes,
 * writes it, reports ChunkStats through the callback and flushes. Any failure ends the stream by
 * returning, which leaves the response short.
 */
package com.pririnex.cwkj.torrent

import java.io.BufferedOutputStream
import java.io.File
import java.io.RandomAccessFile

object LocalStreamPump {

    /**
     * Per-chunk report: fileOffset is the file-relative start of the chunk, zeroBytes counts the
     * read bytes equal to zero, and waitedMillis is the time spent waiting for the piece, 0 when
     * it was already present.
     */
    data class ChunkStats(
        val pieceIndex: Int,
        val fileOffset: Long,
        val bytes: Long,
        val zeroBytes: Long,
        val waitedMillis: Long,
    )

    /**
     * 按当前点播位置前瞻设置 piece deadline，等 piece 到齐再读。
     */
    fun streamChunks(
        output: BufferedOutputStream,
        source: LocalStreamSource,
        startAbs: Long,
        endAbs: Long,
        onChunk: (ChunkStats) -> Unit,
    ) {
        if (startAbs < 0L || endAbs < startAbs) return
        /**
         * The cast requires the source to be a HandleStreamSource, whose handle is needed for
         * deadlines and validity checks.
         */
        val s = source as DownloadManager.HandleStreamSource
        val pieceLen = s.pieceLength
        val total = s.fileSize
        if (pieceLen <= 0L || total <= 0L) return

        val path = File(s.filePath)
        if (!path.isFile) return

        val buf = ByteArray(65536)
        RandomAccessFile(path, "r").use { raf ->
            var abs = startAbs
            while (abs <= endAbs) {
                // Pieces are indexed over the whole torrent, so the file offset is added first:
                // with offset 100, pieceLen 256 and abs 200 the byte is torrent position 300,
                // which is piece 1.
                val idx = ((s.fileOffset + abs) / pieceLen).toInt()
                val pieceStart = idx.toLong() * pieceLen
                val pieceEnd = pieceStart + pieceLen - 1
                val inFileEnd = s.fileOffset + total - 1
                // The chunk stops at the earliest of the piece end, the file end and the requested
                // end, converted back to a file-relative position. In the example, piece 1 ends at
                // 511, giving limitAbs 411.
                val limitAbs = minOf(minOf(pieceEnd, inFileEnd) - s.fileOffset, endAbs)
                val chunkLen = limitAbs - abs + 1

                var waitedMs = 0L
                if (!s.hasPiece(idx)) {
                    val t0 = System.currentTimeMillis()
                    val torrentPos = s.fileOffset + abs
                    if (pieceLen > 0L && total > 0L) {
                        // 从当前读取位置到本块末尾之后约 8MB 范围内的 piece 设置 deadline
                        val eofFile = s.fileOffset + total - 1L
                        val sampleStart = torrentPos.coerceAtMost(eofFile)
                        // The deadline window reaches about 8 MiB past the chunk end, clamped to
                        // the last byte of the file.
                        val sampleEnd = (s.fileOffset + limitAbs + 8_388_608L)
                            .coerceAtMost(eofFile)
                        if (sampleEnd >= sampleStart) {
                            val firstP = (sampleStart / pieceLen).toInt()
                            val lastP = (sampleEnd / pieceLen).toInt()
                            try {
                                for (pi in firstP..lastP) {
                                    s.handle.setPieceDeadline(pi, 1000)
                                }
                            } catch (_: RuntimeException) {
                            }
                        }
                    }
                    val deadline = System.currentTimeMillis() + 15000L
                    while (!s.hasPiece(idx)) {
                        // Returning here truncates the response, and bytes already written stay
                        // sent.
                        if (!s.handle.isValid || System.currentTimeMillis() >= deadline) {
                            return
                        }
                        try {
                            Thread.sleep(120L)
                        } catch (_: InterruptedException) {
                            // Restores the interrupt flag so the owning thread can still observe
                            // it.
                            Thread.currentThread().interrupt()
                            return
                        }
                    }
                    waitedMs = System.currentTimeMillis() - t0
                }
                val chunkStart = abs
                var remaining = chunkLen
                var readBytes = 0L
                var zeroInChunk = 0L
                raf.seek(abs)
                while (remaining > 0) {
                    val n = raf.read(buf, 0, minOf(remaining, buf.size.toLong()).toInt())
                    // A file shorter on disk than expected ends the stream instead of writing
                    // fewer bytes than the chunk needs.
                    if (n <= 0) return
                    readBytes += n
                    for (i in 0 until n) if (buf[i] == 0.toByte()) zeroInChunk += 1
                    output.write(buf, 0, n)
                    remaining -= n
                    abs += n
                }
                onChunk(ChunkStats(idx, chunkStart, readBytes, zeroInChunk, waitedMs))
                output.flush()
            }
        }
    }
}
