/*
 * Runs an extractor for track discovery only: each track's output remembers its type and latest
 * format and discards sample bytes. getEmbeddedTrackMaps then turns the text tracks into plain
 * maps for the channel.
 */
package com.pririnex.cwkj.subtitle

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import com.pririnex.cwkj.player.SubtitleFormats
import java.io.EOFException

/**
 * 探测用的输出：登记每一条轨并记下其格式，样本字节读过即丢。
 * 字幕轨按登记顺序编号（与提取时 [CounterSupplier] 的编号一致）。
 */
internal class ProbeExtractorOutput : ExtractorOutput {
    /** Keyed by extractor track id in registration order. */
    val tracks = LinkedHashMap<Int, ProbeTrackOutput>()

    /**
     * getOrPut returns the same output when the extractor asks for an id twice, so a track keeps
     * its first position.
     */
    override fun track(id: Int, type: Int): TrackOutput = tracks.getOrPut(id) { ProbeTrackOutput(type) }

    override fun endTracks() = Unit

    override fun seekMap(seekMap: SeekMap) = Unit

    /** 字幕轨的信息，转成通道能传的 Map。 */
    fun getEmbeddedTrackMaps(): List<Map<String, Any?>> =
        tracks.values.filter { it.type == C.TRACK_TYPE_TEXT }.mapIndexed { index, track ->
            val format = track.format
            // format is null when the extractor never reported one; nulls are then passed to
            // resolveMimeType, and the title and language become empty.
            val mimeType = SubtitleFormats.resolveMimeType(format?.sampleMimeType, format?.codecs)
            // index counts text tracks only: with the tracks video, text, audio, text, the two
            // text tracks get 0 and 1.
            EmbeddedSubtitleTrackInfo(
                index = index,
                title = format?.label.orEmpty(),
                language = format?.language.orEmpty(),
                mimeType = mimeType,
                isBitmap = SubtitleFormats.isBitmapMimeType(mimeType),
                isForced = ((format?.selectionFlags ?: 0) and C.SELECTION_FLAG_FORCED) != 0,
            ).let { info ->
                mapOf(
                    "index" to info.index,
                    "title" to info.title,
                    "language" to info.language,
                    "mimeType" to info.mimeType,
                    "isBitmap" to info.isBitmap,
                    "isForced" to info.isForced,
                )
            }
        }

    class ProbeTrackOutput(val type: Int) : TrackOutput {
        var format: Format? = null
        private val scratch = ByteArray(4096)

        override fun format(format: Format) {
            this.format = format
        }

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean): Int {
            val read = input.read(scratch, 0, minOf(length, scratch.size))
            // End of input is returned to the extractor when it allows it; otherwise it is turned
            // into an EOFException.
            if (read == C.RESULT_END_OF_INPUT && !allowEndOfInput) throw EOFException()
            return read
        }

        /**
         * Sample timing is not needed for probing, so the metadata is ignored.
         */
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) = Unit
    }
}
