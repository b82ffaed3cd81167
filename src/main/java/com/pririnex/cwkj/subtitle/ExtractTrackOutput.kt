/*
 * Buffers the samples of one chosen subtitle track while a media3 extractor runs; every track gets
 * such an output, but only the collecting one keeps bytes. Each sampleMetadata call cuts the
 * finished sample from the buffer and stores its timestamp and text at the same position in
 * timestamps and texts.
 */
package com.pririnex.cwkj.subtitle

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.extractor.TrackOutput
import com.pririnex.cwkj.player.SubtitleFormats
import java.io.ByteArrayOutputStream
import java.io.EOFException

/**
 * 一条轨的输出：[supplier] 给出该轨在字幕轨中的序号（非字幕轨为 -1），
 * 序号等于 [trackIndex] 时收集样本，每个样本按 UTF-8 解成一条文本。
 */
internal class ExtractTrackOutput(
    val type: Int,
    supplier: () -> Any?,
    trackIndex: Int,
) : TrackOutput {
    /**
     * supplier is called once, here, so which output collects depends on the order in which the
     * outputs are created.
     */
    val isCollecting = supplier() == trackIndex
    var isEnded = false
    var trackFormat: Format? = null
    val mimeType: String?
        get() = trackFormat?.let { SubtitleFormats.resolveMimeType(it.sampleMimeType, it.codecs) }
    val timestamps = ArrayList<Long>()
    val texts = ArrayList<String?>()
    private val pending = ByteArrayOutputStream()
    private val buffer = ByteArray(4096)

    override fun format(format: Format) {
        trackFormat = format
    }

    override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean): Int {
        // At most 4096 bytes are read per call; returning the count makes the extractor call again
        // for the rest.
        val read = input.read(buffer, 0, minOf(length, buffer.size))
        if (read == C.RESULT_END_OF_INPUT) {
            if (allowEndOfInput) return read
            throw EOFException()
        }
        // Bytes of other tracks are read and dropped.
        if (isCollecting) pending.write(buffer, 0, read)
        return read
    }

    override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
        if (!isCollecting) return
        val bytes = pending.toByteArray()
        // offset counts the bytes after the sample that belong to the next one: with 10 pending
        // bytes, size 6 and offset 2, end is 8, the text is bytes 2 to 7, and bytes 8 and 9 stay
        // pending.
        val end = bytes.size - offset
        timestamps.add(timeUs)
        texts.add(String(bytes, end - size, size, Charsets.UTF_8))
        pending.reset()
        pending.write(bytes, end, offset)
    }

    /** 结束收集：不完整的样本字节丢弃。 */
    fun finishCollection() {
        pending.reset()
        isEnded = true
    }
}
