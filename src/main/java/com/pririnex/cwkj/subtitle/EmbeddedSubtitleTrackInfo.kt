package com.pririnex.cwkj.subtitle

/**
 * 一条内嵌字幕轨的信息。
 * [index] 是该轨在容器内字幕轨中的序号（从 0 起，与提取时的 trackIndex 一致）。
 */
data class EmbeddedSubtitleTrackInfo(
    val index: Int,
    val title: String,
    val language: String,
    val mimeType: String?,
    val isBitmap: Boolean,
    val isForced: Boolean,
)
