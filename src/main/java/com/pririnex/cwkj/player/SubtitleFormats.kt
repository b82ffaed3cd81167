/*
 * Normalises subtitle MIME types for the player. resolveMimeType chooses between an initial MIME
 * and a fallback MIME, and accepts the fallback only when it is a known text, container or bitmap
 * subtitle type. mimeTypeToExtension and isBitmapMimeType compare trimmed, lower-cased input
 * against the fixed sets declared here.
 */
package com.pririnex.cwkj.player

import androidx.media3.common.MimeTypes

internal object SubtitleFormats {
    /**
     * Keys are lower-case, and ass and ssa share one MIME, so subtitleMimeTypes ends up with three
     * entries.
     */
    val extensionToMimeType = mapOf(
        "srt" to MimeTypes.APPLICATION_SUBRIP,
        "ass" to MimeTypes.TEXT_SSA,
        "ssa" to MimeTypes.TEXT_SSA,
        "vtt" to MimeTypes.TEXT_VTT,
    )

    val subtitleMimeTypes = extensionToMimeType.values.toSet()

    // 容器/载体字幕 mime（mp4 内嵌的 application/x-mp4-vtt、ttml、quicktime tx3g），同样视为可用的文本字幕。
    private val containerSubtitleMimeTypes = setOf(
        "application/x-mp4-vtt",
        "application/ttml+xml",
        "application/x-quicktime-tx3g",
    )

    private val bitmapMimeTypes = setOf(
        "application/pgs",
        "application/vobsub",
        "application/dvbsubs",
    )

    /**
     * Example: an initial null with fallback " Application/X-Subrip " returns
     * "application/x-subrip". If the fallback is rejected, a non-blank initial is returned trimmed
     * but in its own case, even when it is the unknown or cues MIME.
     */
    fun resolveMimeType(
        initialMimeType: String?,
        fallbackMimeType: String?,
    ): String? {
        val candidate = initialMimeType?.trim().orEmpty()
        if (
            candidate.isBlank() ||
            candidate == MimeTypes.TEXT_UNKNOWN ||
            candidate == MimeTypes.APPLICATION_MEDIA3_CUES
        ) {
            // 初始 mime 缺失或无意义时，改用规范化后的备用 mime（仅限已知字幕类型）。
            val resolved = fallbackMimeType?.trim()?.lowercase().orEmpty()
            if (
                resolved.isNotBlank() &&
                (
                    resolved in subtitleMimeTypes ||
                        resolved in containerSubtitleMimeTypes ||
                        resolved.startsWith("text/") ||
                        isBitmapMimeType(resolved)
                )
            ) {
                return resolved
            }
        }
        return candidate.ifBlank { null }
    }

    /**
     * SSA maps to "ass"; TTML, tx3g, bitmap types and null all give "unknown".
     */
    fun mimeTypeToExtension(mimeType: String?): String =
        when (mimeType?.trim()?.lowercase()) {
            MimeTypes.APPLICATION_SUBRIP -> "srt"
            MimeTypes.TEXT_SSA -> "ass"
            MimeTypes.TEXT_VTT, "application/x-mp4-vtt" -> "vtt"
            else -> "unknown"
        }

    fun isBitmapMimeType(mimeType: String?): Boolean =
        mimeType?.trim()?.lowercase() in bitmapMimeTypes
}
