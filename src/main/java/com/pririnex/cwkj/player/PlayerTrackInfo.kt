package com.pririnex.cwkj.player

/** 字幕轨信息的不可变记录，封装 Media3 [androidx.media3.common.Format] 的所需字段。 */
internal data class PlayerTrackInfo(
    val id: String,
    val label: String,
    val language: String,
    val format: String?,
    val isSelected: Boolean,
    val isBitmap: Boolean,
    val isForced: Boolean,
    val isExternal: Boolean,
)
