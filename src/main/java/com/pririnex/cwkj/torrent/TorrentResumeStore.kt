/*
 * Maps a lowercase 40-hex info-hash to a <hash>.resume file in one directory and loads or saves
 * TorrentResumeData there. load returns null and save returns early on every failure, reporting
 * through logger. save writes a sibling .tmp file, deletes the old file and then renames the tmp
 * into place.
 */
package com.pririnex.cwkj.torrent

import android.util.Log
import java.io.File

/**
 * [TorrentResumeData] 的文件读写。
 *
 * 任何 I/O / 解析失败只记日志并放弃，不抛出。
 * 写入先写 tmp 文件再 rename。
 * infoHash 不是 40 位小写十六进制时不读不写。
 */
internal class TorrentResumeStore(private val directory: File) {

    /** 失败日志：(消息, 异常)。 */
    val logger: (String, Throwable?) -> Unit =
        { message, error -> Log.w("TorrentResumeStore", message, error) }

    /** 计算 `<directory>/<infoHash>.resume` 路径。非法 infoHash 返回 null。 */
    fun fileFor(infoHash: String): File? {
        // Uppercase or short hashes fail the regex, so load and save skip them without logging.
        if (!HASH_PATTERN.matches(infoHash)) return null
        return File(directory, "$infoHash$EXTENSION")
    }

    /** 读取存档；文件缺失、读取失败或内容损坏时返回 null。 */
    fun load(infoHash: String): TorrentResumeData? {
        val file = fileFor(infoHash) ?: return null
        if (!file.isFile) return null
        return try {
            val bytes = file.readBytes()
            // A null from fromBytes means the bytes were read but had the wrong magic, version,
            // bounds or length.
            TorrentResumeData.fromBytes(bytes)
                ?: run {
                    logger("resume data discarded (corrupted): ${shortHash(infoHash)}", null)
                    null
                }
        } catch (e: Exception) {
            logger("read resume data failed: ${shortHash(infoHash)}", e)
            null
        }
    }

    /** 先写 tmp，再 rename 覆盖。 */
    fun save(data: TorrentResumeData) {
        val file = fileFor(data.infoHash) ?: return
        val parent = file.parentFile
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            logger("resume directory unavailable: ${shortHash(data.infoHash)}", null)
            return
        }
        // The tmp file sits in the same directory as the target, so the rename stays within it.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        try {
            tmp.writeBytes(data.toBytes())
            // 仅当原文件不存在或删除成功时执行 rename
            if (file.exists() && !file.delete()) {
                logger("old resume data not replaced: ${shortHash(data.infoHash)}", null)
                return
            }
            tmp.renameTo(file)
        } catch (e: Exception) {
            logger("write resume data failed: ${shortHash(data.infoHash)}", e)
            // Removes any partly written tmp so the next save starts clean.
            tmp.delete()
        }
    }

    companion object {
        private const val EXTENSION = ".resume"
        private val HASH_PATTERN = Regex("^[0-9a-f]{40}$")
    }
}
