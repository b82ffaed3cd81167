package com.pririnex.cwkj.player

/** 随 open 透传的外挂字幕候选。 */
internal data class PlayerSubtitleSource(
    val path: String,
    val mimeType: String?,
    val language: String?,
    val label: String?,
)
