/*
 * Pure ID derivation for text tracks. PlayerTracksReader marks a track as external only when the
 * result begins with `ext:`.
 */
package com.pririnex.cwkj.player

internal object PlayerTrackIds {
    /**
     * 构建字幕轨 ID（纯函数）。
     *
     * - formatId 去掉首尾空白后，若 `:` 之前是纯数字前缀（如 `0:ext:...`），先剥掉该前缀；
     *   剩余部分以 `ext:` 开头时视为外挂字幕，直接用该值。
     * - 其余情况返回 `t:group:track` 稳定 ID。
     */
    fun buildTrackId(groupIndex: Int, trackIndex: Int, formatId: String?): String {
        val raw = formatId?.trim().orEmpty().ifEmpty { null }
        val strippedId = if (raw != null) {
            val colonIndex = raw.indexOf(':')
            // colonIndex > 0 requires at least one character before the colon, so an ID like
            // `:ext:x` is kept whole and falls back to `t:group:track`.
            if (colonIndex > 0 && raw.substring(0, colonIndex).all { it.isDigit() }) {
                raw.substring(colonIndex + 1)
            } else {
                raw
            }
        } else null
        val externalId = strippedId?.takeIf { it.startsWith("ext:") }
        return externalId ?: "t:$groupIndex:$trackIndex"
    }
}
