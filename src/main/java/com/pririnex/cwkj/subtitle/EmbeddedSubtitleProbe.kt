/*
 * Lists the embedded tracks of a local media file without reading all of it. The first media3
 * extractor whose sniff recognises the container feeds a ProbeExtractorOutput. Reading stops once
 * at least one track exists and every track has a format, at end of input, or at a read or time
 * limit. The maps returned are whatever ProbeExtractorOutput builds from the tracks it saw, and an
 * unrecognised container yields an empty list.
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

class EmbeddedSubtitleProbe {
    companion object {
        /**
         * 对本机文件做一次只读的容器级扫描，返回其中的内嵌字幕轨。
         *
         * 用 media3 的 [DefaultExtractorsFactory] 识别封装、拿到 [Extractor]，
         * 把 [ProbeExtractorOutput] 注册为其输出，读到每条轨都就绪（或达到上限）即停——不读完整片。
         *
         * 该函数是阻塞 IO。
         */
        @Throws(IOException::class)
        fun probeSubtitleTracks(filePath: String): List<Map<String, Any?>> {
            val file = File(filePath)
            // A missing or empty path fails through require with IllegalArgumentException.
            require(file.isFile && file.length() != 0L) {
                "本机文件不存在或为空"
            }
            val uri = Uri.fromFile(file)
            val extractors = DefaultExtractorsFactory().createExtractors(uri, emptyMap())
            val dataSource = FileDataSource()
            try {
                val dataSpec = DataSpec(uri, 0, C.LENGTH_UNSET.toLong())
                runCatching(dataSource::close)
                // The opened length and the start position become the input's bounds, so extractor
                // offsets are absolute in the file.
                val bytesRead = dataSource.open(dataSpec)
                var extractorInput =
                    DefaultExtractorInput(dataSource, dataSpec.position, bytesRead)
                var selected: Extractor? = null
                for (candidate in extractors) {
                    // 每次 sniff 后都复位 peek 位置：下一个 extractor 从文件头重新 sniff，选中者也从文件头解析。
                    val recognised = candidate.sniff(extractorInput)
                    extractorInput.resetPeekPosition()
                    if (recognised) {
                        selected = candidate
                        break
                    }
                }
                if (selected == null) {
                    // An unrecognised container is treated as having no embedded tracks instead of
                    // failing.
                    return emptyList()
                }

                val output = ProbeExtractorOutput()
                selected.init(output)
                val positionHolder = PositionHolder()
                // 扫描上限：最多约 10s 或 200000 次 read，防止逼近全量解析。
                val deadline = System.currentTimeMillis() + 10_000
                var iterations = 0
                // Example: with two tracks where only one has its format yet, reading goes on. A
                // file that ends first, or that needs over 200000 reads, returns the partial list.
                while (
                    !(output.tracks.isNotEmpty() && output.tracks.values.all { it.format != null }) &&
                    iterations < 200_000 &&
                    System.currentTimeMillis() < deadline
                ) {
                    iterations++
                    when (selected.read(extractorInput, positionHolder)) {
                        Extractor.RESULT_END_OF_INPUT -> break
                        Extractor.RESULT_SEEK -> {
                            // extractor 要求跳到指定偏移；重新开流并换上对应 input。
                            val newPosition = positionHolder.position
                            runCatching(dataSource::close)
                            // Only the start offset changes; the length stays unset, so the
                            // reopened stream runs to the end of the file.
                            val newBytes = dataSource.open(DataSpec(uri, newPosition, C.LENGTH_UNSET.toLong()))
                            extractorInput =
                                DefaultExtractorInput(
                                    dataSource,
                                    newPosition,
                                    newBytes,
                                )
                        }
                        else -> Unit
                    }
                }
                return output.getEmbeddedTrackMaps()
            } finally {
                // Close errors are ignored so they never mask the result or an earlier exception.
                runCatching(dataSource::close)
            }
        }
    }
}
