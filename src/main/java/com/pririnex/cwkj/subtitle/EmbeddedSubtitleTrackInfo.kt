package com.pririnex.cwkj.subtitle

/**
 * 一条内嵌字幕轨的信息。
 * [index] 是该轨在容器中的轨下标。
 */
data class EmbeddedSubtitleTrackInfo(
    val index: Int,
    val title: String,
    val language: String,
    val mimeType: String?,
    val isBitmap: Boolean,
    val isForced: Boolean,
)
