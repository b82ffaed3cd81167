/*
 * Holds one torrent's resume snapshot and converts it to and from a versioned binary form. toBytes
 * writes the fields in the fixed layout below, and the companion's fromBytes reads them back in
 * the same order, so a field added to one must be added to the other at the same position.
 * fromBytes returns null instead of throwing on any mismatch, out-of-bounds count or read error,
 * and TorrentResumeStore relies on that to drop corrupted files.
 */
package com.pririnex.cwkj.torrent

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * 种子恢复状态的可移植快照：位图、优先级、info-hash 等。
 *
 * 格式为自描述二进制（魔数 + 版本号）；版本不符时解析返回 null。
 *
 * ## 二进制布局 (版本 2)
 * ```
 * Magic[4]        (0x43585244 = "CXRD")
 * Version[4]      (2)
 * TotalSize[8]    (long)
 * InfoHash[UTF]
 * SavePath[UTF]
 * Name[UTF]
 * FilePathsCount[4] FilePaths[UTF]×N
 * NumPieces[4]
 * PieceLength[4]
 * BitfieldLen[4]  + Bitfield[N]
 * PriorityCount[4] + Priorities[4×N]
 * FlagsCount[4]    + FileFlags[4×N]
 * ```
 */
internal class TorrentResumeData(
    /** 40 位十六进制 info-hash */
    val infoHash: String,
    val savePath: String,
    val name: String,
    /** 文件相对路径列表 */
    val filePaths: List<String>,
    val numPieces: Int,
    val pieceLength: Int,
    /** 每位 1 = 已完成 piece，高位在前 */
    val pieceBitfield: ByteArray,
    /** 文件优先级数值 */
    val filePriorities: ArrayList<Int>,
    /** 文件标志位 */
    val fileFlags: List<Int>,
    val totalSize: Long,
) {
    /** 已完成的 piece 数（按位图 popcount 累计） */
    fun countCompletedPieces(): Int {
        // Counts through hasPiece, so bits beyond numPieces in the last byte are ignored: with 10
        // pieces and a 2-byte bitfield, bits 10 to 15 never count.
        var count = 0
        for (i in 0 until numPieces) if (hasPiece(i)) count++
        return count
    }

    fun hasPiece(index: Int): Boolean {
        // Out-of-range indices and a bitfield shorter than numPieces needs read as not completed
        // instead of throwing.
        if (index < 0 || index >= numPieces) return false
        val byteIdx = index / 8
        if (byteIdx >= pieceBitfield.size) return false
        // Piece 0 is the high bit of each byte: index 10 reads byte 1 with mask 0x80 ushr 2 =
        // 0x20.
        return (pieceBitfield[byteIdx].toInt() and (0x80 ushr (index % 8))) != 0
    }

    fun toBytes(): ByteArray {
        val buffer = ByteArrayOutputStream()
        // writeUTF throws if a string's modified UTF-8 form exceeds 65535 bytes, and save catches
        // that.
        DataOutputStream(buffer).use { out ->
            out.write(magic)
            out.writeInt(VERSION)
            out.writeLong(totalSize)
            out.writeUTF(infoHash)
            out.writeUTF(savePath)
            out.writeUTF(name)
            out.writeInt(filePaths.size)
            for (path in filePaths) out.writeUTF(path)
            out.writeInt(numPieces)
            out.writeInt(pieceLength)
            out.writeInt(pieceBitfield.size)
            out.write(pieceBitfield)
            out.writeInt(filePriorities.size)
            for (priority in filePriorities) out.writeInt(priority)
            out.writeInt(fileFlags.size)
            for (flags in fileFlags) out.writeInt(flags)
        }
        return buffer.toByteArray()
    }

    override fun toString(): String {
        val completed = countCompletedPieces()
        return "TorrentResumeData(${shortHash(infoHash)}, pieces=$completed/$numPieces)"
    }

    companion object {
        private val magic = byteArrayOf(0x43, 0x58, 0x52, 0x44) // "CXRD"
        private const val VERSION = 2

        fun fromBytes(bytes: ByteArray): TorrentResumeData? {
            return try {
                // use closes the stream, and the inline lambda's return null leaves fromBytes
                // directly.
                DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                    val readMagic = ByteArray(4)
                    input.readFully(readMagic)
                    // A wrong magic or any version other than VERSION rejects the whole buffer, so
                    // other layouts are not read.
                    if (!readMagic.contentEquals(magic)) return null
                    val version = input.readInt()
                    if (version != VERSION) return null
                    val totalSize = input.readLong()
                    val infoHash = input.readUTF()
                    val savePath = input.readUTF()
                    val name = input.readUTF()
                    // A negative count becomes 0 and the count is capped at 200_000, like the lists
                    // below, so every path toBytes wrote is read back.
                    val pathCount = input.readInt().coerceIn(0, 200_000)
                    val filePaths = ArrayList<String>(pathCount)
                    for (i in 0 until pathCount) filePaths.add(input.readUTF())
                    val numPieces = input.readInt()
                    val pieceLength = input.readInt()
                    val bitfieldLen = input.readInt()
                    // 8_000_000 pieces at eight per byte need 1_000_000 bitfield bytes, and values
                    // outside these bounds return null before the bitfield is allocated.
                    if (numPieces < 0 || numPieces > 8_000_000) return null
                    if (bitfieldLen < 0 || bitfieldLen > 1_000_001) return null
                    val pieceBitfield = ByteArray(bitfieldLen)
                    input.readFully(pieceBitfield)
                    // Priority and flag counts are clamped to 0..200_000 like the path count, and
                    // a truncated buffer still ends in EOFException, which is caught below as
                    // null.
                    val priCount = input.readInt().coerceIn(0, 200_000)
                    val filePriorities = ArrayList<Int>(priCount)
                    for (i in 0 until priCount) filePriorities.add(input.readInt())
                    val flagsCount = input.readInt().coerceIn(0, 200_000)
                    val fileFlags = ArrayList<Int>(flagsCount)
                    for (i in 0 until flagsCount) fileFlags.add(input.readInt())
                    TorrentResumeData(
                        infoHash = infoHash,
                        savePath = savePath,
                        name = name,
                        filePaths = filePaths,
                        numPieces = numPieces,
                        pieceLength = pieceLength,
                        pieceBitfield = pieceBitfield,
                        filePriorities = filePriorities,
                        fileFlags = fileFlags,
                        totalSize = totalSize,
                    )
                }
            } catch (_: Exception) {
                // Truncated input and malformed strings end here as null.
                null
            }
        }
    }
}
