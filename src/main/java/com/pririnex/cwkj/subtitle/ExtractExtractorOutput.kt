/*
 * Acts as the ExtractorOutput for subtitle extraction. The extractor asks for one track output per
 * id, and these are kept in insertion order. The read loop polls isComplete, and buildResult turns
 * the timestamps and texts of the collecting track into cue maps.
 */
package com.pririnex.cwkj.subtitle

import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import kotlin.math.max

/**
 * 收集指定 [trackIndex] 字幕轨的样本，并在结束时整理成 cue 列表。
 *
 * [isComplete]：存在正在收集的目标轨时，须等该轨读到结束；否则要所有轨的格式都已就绪才算完成。
 */
internal class ExtractExtractorOutput(
    private val trackIndex: Int,
) : ExtractorOutput {
    @JvmField
    internal val tracks = LinkedHashMap<Int, ExtractTrackOutput>()

    fun isComplete(): Boolean {
        val collected = tracks.values.firstOrNull { it.isCollecting } ?: return tracks.isNotEmpty() &&
            tracks.values.all { it.trackFormat != null }
        return collected.isEnded
    }

    @JvmField
    var trackCount = 0

    /**
     * The returned trackIndex is the argument, not the field.
     */
    fun buildResult(trackIndex: Int): Map<String, Any?> {
        val target = tracks.values.firstOrNull { it.isCollecting }
        // 结束收集。
        target?.finishCollection()
        if (target == null) {
            return mapOf(
                "mimeType" to null,
                "cues" to emptyList<Any>(),
                "trackIndex" to trackIndex,
            )
        }
        val cues = ArrayList<Map<String, Any?>>()
        for (i in target.timestamps.indices) {
            val startUs = target.timestamps[i]
            // 每条 cue 在下一条开始时结束；最后一条默认持续 3 秒。
            cues.add(
                mapOf(
                    "startUs" to startUs,
                    "endUs" to max(target.timestamps.getOrElse(i + 1) { startUs + 3_000_000 }, startUs),
                    "text" to target.texts[i],
                ),
            )
        }
        return mapOf(
            "mimeType" to target.mimeType,
            "cues" to cues,
            "trackIndex" to trackIndex,
        )
    }

    override fun track(id: Int, type: Int): TrackOutput {
        // A repeated id returns the existing output, so each id maps to one ExtractTrackOutput.
        val existing = tracks[id]
        if (existing != null) {
            return existing
        }
        return ExtractTrackOutput(
            type,
            CounterSupplier(type, this),
            this.trackIndex,
        ).also { tracks[id] = it }
    }

    /**
     * Track end and the seek map are ignored; completion comes only from the track outputs.
     */
    override fun endTracks() = Unit

    override fun seekMap(seekMap: SeekMap) = Unit
}
