/*
 * Reads the subtitle samples of one embedded track from a local media file in a single blocking
 * pass. The first media3 extractor whose sniff recognises the file is bound to an
 * ExtractExtractorOutput. Read is then called until that output reports completion, the input
 * ends, or a read or time limit is hit, and the collected samples are turned into cues. Seek
 * requests reopen the file at the requested offset.
 */
package com.pririnex.cwkj.subtitle

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.PositionHolder
import java.io.File
import java.io.IOException

class EmbeddedSubtitleExtractor {
    companion object {
        /**
         * 对指定 [trackIndex] 的内嵌字幕轨，解复用本机文件并收集其样本，
         * 返回包含 `mimeType`、`cues`、`trackIndex` 的结果。
         *
         * 阻塞 IO。
         */
        @JvmStatic
        @Throws(IOException::class)
        fun extractCues(
            trackIndex: Int,
            filePath: String,
        ): Map<String, Any?> {
            val file = File(filePath)
            // A missing or empty file and a negative trackIndex fail through require with
            // IllegalArgumentException rather than IOException.
            require(file.isFile && file.length() != 0L) {
                "本机文件不存在或为空"
            }
            require(trackIndex >= 0) { "字幕轨下标不合法" }

            val uri = Uri.fromFile(file)
            val extractors = DefaultExtractorsFactory().createExtractors(uri, emptyMap())
            val dataSource = FileDataSource()
            try {
                val dataSpec = DataSpec(uri, 0, C.LENGTH_UNSET.toLong())
                runCatching(dataSource::close)
                // The opened length is handed to DefaultExtractorInput together with the start
                // position, so offsets reported by the extractor stay absolute within the file.
                val bytesRead = dataSource.open(dataSpec)
                var extractorInput =
                    DefaultExtractorInput(dataSource, dataSpec.position, bytesRead)
                var selected: Extractor? = null
                for (candidate in extractors) {
                    // The peek position is reset after every sniff, so the next candidate sniffs
                    // from the start and the matched one reads from there.
                    val recognised = candidate.sniff(extractorInput)
                    extractorInput.resetPeekPosition()
                    if (recognised) {
                        selected = candidate
                        break
                    }
                }
                if (selected == null) {
                    // 当作「没有字幕」，别制造真正的失败。
                    return mapOf(
                        "mimeType" to null,
                        "cues" to emptyList<Any>(),
                        "trackIndex" to trackIndex,
                    )
                }

                val output = ExtractExtractorOutput(trackIndex)
                selected.init(output)
                val positionHolder = PositionHolder()
                // 扫描上限：最多约 180s 或 20000000 次 read。
                val deadline = System.currentTimeMillis() + 180_000
                var iterations = 0
                // When a limit stops the loop, the result holds only the cues collected so far.
                while (!output.isComplete() && iterations < 20_000_000 && System.currentTimeMillis() < deadline) {
                    iterations++
                    when (selected.read(extractorInput, positionHolder)) {
                        Extractor.RESULT_END_OF_INPUT -> break
                        Extractor.RESULT_SEEK -> {
                            // The extractor asks to continue from another offset, so the file is
                            // reopened there and a fresh input replaces the old one.
                            val newPosition = positionHolder.position
                            runCatching(dataSource::close)
                            val newBytes = dataSource.open(DataSpec(uri, newPosition, C.LENGTH_UNSET.toLong()))
                            extractorInput = DefaultExtractorInput(
                                dataSource,
                                newPosition,
                                newBytes,
                            )
                        }
                        else -> Unit
                    }
                }
                return output.buildResult(trackIndex)
            } finally {
                // Closing runs on every exit, including the early return, and any error from close
                // is swallowed.
                runCatching(dataSource::close)
            }
        }
    }
}
