/*
 * Walks every track group and keeps only text groups. Each track's Format becomes a
 * PlayerTrackInfo, with IDs from PlayerTrackIds and format details from SubtitleFormats. The
 * records are then flattened into maps of strings and booleans. The caller's selected ID is
 * attached unchanged and is not checked against the list.
 */
package com.pririnex.cwkj.player

import androidx.media3.common.C
import androidx.media3.common.Tracks

/**
 * 把 [Tracks] 中的文本轨序列化为 Map（字幕轨列表 + 当前选中的字幕 ID）。
 */
internal object PlayerTracksReader {
    fun toTracksMap(tracks: Tracks, selectedId: String?): Map<String, Any?> {
        val subtitleTracks = buildList {
            tracks.groups.forEachIndexed { groupIndex, group ->
                if (group.type == C.TRACK_TYPE_TEXT) {
                    for (trackIndex in 0 until group.length) {
                        val format = group.getTrackFormat(trackIndex)
                        // groupIndex counts all groups, not only text ones. So `t:2:0` refers to
                        // position 2 in tracks.groups even when groups 0 and 1 are audio or video.
                        val trackId = PlayerTrackIds.buildTrackId(groupIndex, trackIndex, format.id)
                        val mimeType = SubtitleFormats.resolveMimeType(format.sampleMimeType, format.codecs)
                        add(
                            PlayerTrackInfo(
                                id = trackId,
                                label = format.label.orEmpty(),
                                language = format.language.orEmpty(),
                                format = SubtitleFormats.mimeTypeToExtension(mimeType),
                                isSelected = group.isTrackSelected(trackIndex),
                                isBitmap = SubtitleFormats.isBitmapMimeType(mimeType),
                                isForced = (format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0,
                                isExternal = trackId.startsWith("ext:"),
                            ),
                        )
                    }
                }
            }
        }
        // The `source` value comes only from the ID prefix. With no text groups, `tracks` is an
        // empty list.
        return mapOf(
            "tracks" to subtitleTracks.map { track ->
                mapOf(
                    "id" to track.id,
                    "label" to track.label,
                    // 原样透传轨道报告的语言代码
                    "language" to track.language,
                    "format" to track.format,
                    "isSelected" to track.isSelected,
                    "isBitmap" to track.isBitmap,
                    "isForced" to track.isForced,
                    "source" to if (track.isExternal) "external" else "embedded",
                )
            },
            "selectedSubtitleId" to selectedId,
        )
    }
}
