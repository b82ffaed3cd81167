/*
 * Streams one audio track from a media file as mono 16 kHz float PCM through a callback. decode
 * picks the first track whose MIME starts with "audio/", seeks near the start, then runs a
 * MediaCodec loop that alternately feeds extractor samples and drains decoded 16-bit PCM. Each
 * output buffer is clipped to [startUs, endUs), downmixed by downmixToFloat with weights from
 * channelGains, and resampled by a MonoResampler whose state carries across buffers. A microsecond
 * cursor tracks output time, gives each chunk its start time and replaces unusable timestamps; the
 * codec and extractor are released on every exit.
 */
package com.pririnex.cwkj.subtitle.asr

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 解码音轨为**单声道 16 kHz float**，按 PCM 块流式回调。全程内存流式，不写中间文件。
 */
class AsrAudioDecoder {

    /**
     * Returned when decoding ends normally, whether the range was exhausted or onChunk stopped it;
     * it carries no data.
     */
    class Result

    class Cancelled : Exception("asr decode cancelled")
    class DecodeException(message: String, cause: Throwable?) : Exception(message, cause)

    companion object {

        /**
         * 解码 [path] 里 [startMs,endMs) 区间（endMs<=0 表示到片尾），重采样到 16 kHz 单声道 float 后
         * 逐块调用 [onChunk]（含该块起始媒体毫秒），直到区间读尽或 [isCancelled]。
         *
         * @param onChunk 返回 true 继续，false 提前停。
         * 抛 [Cancelled]（isCancelled）或 [DecodeException]。
         */
        @Throws(Cancelled::class, DecodeException::class)
        fun decode(
            path: String,
            startMs: Long,
            endMs: Long,
            isCancelled: () -> Boolean,
            onChunk: (FloatArray, Long) -> Boolean,
        ): Result {
            val extractor = MediaExtractor()
            var codec: MediaCodec? = null
            try {
                extractor.setDataSource(path)
                var trackIdx = -1
                var format: MediaFormat? = null
                for (i in 0 until extractor.trackCount) {
                    val f = extractor.getTrackFormat(i)
                    val mime = f.getString(MediaFormat.KEY_MIME)
                    if (mime != null && mime.startsWith("audio/")) {
                        trackIdx = i
                        format = f
                        break
                    }
                }
                // Only the first audio track is used, so a file with several audio tracks decodes
                // the first one found.
                val fmt = format ?: throw DecodeException("没有可识别的音轨：$path", null)
                extractor.selectTrack(trackIdx)

                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: ""
                var inRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var inCh = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) / 1000L
                var channelMask = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_MASK)) {
                    fmt.getInteger(MediaFormat.KEY_CHANNEL_MASK)
                } else {
                    0
                }

                // A negative startMs is clamped to 0, and a non-positive endMs makes the range
                // open-ended by using Long.MAX_VALUE.
                val startUs = if (startMs < 0) 0L else startMs * 1000L
                val endUs = if (endMs > 0) endMs * 1000L else Long.MAX_VALUE
                // A closest-sync seek can land before startUs, so frames before the start are
                // dropped later by the clipStart/f0 clipping.
                if (startUs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

                codec = MediaCodec.createDecoderByType(mime)
                codec.configure(fmt, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inDone = false
                var outDone = false
                var stopped = false
                // The rate and channel values read here come from the container format and may be
                // replaced on INFO_OUTPUT_FORMAT_CHANGED before any PCM arrives.
                var resampler = MonoResampler(inRate)
                // 输出游标（微秒）：时间戳异常时的兜底，也作为回调块的起始时间
                var cursorOutUs = startUs

                while (!outDone && !stopped) {
                    // Cancellation is checked once per loop turn; each turn waits at most 10 ms
                    // for an input buffer and 10 ms for an output buffer.
                    if (isCancelled.invoke()) throw Cancelled()

                    if (!inDone) {
                        val idx = codec.dequeueInputBuffer(10_000L)
                        if (idx >= 0) {
                            val buf = codec.getInputBuffer(idx)!!
                            val n = extractor.readSampleData(buf, 0)
                            if (n < 0) {
                                // An empty buffer flagged END_OF_STREAM tells the codec no more
                                // input follows; the loop keeps draining output until the codec
                                // echoes EOS.
                                codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inDone = true
                            } else {
                                codec.queueInputBuffer(idx, 0, n, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }

                    val oidx = codec.dequeueOutputBuffer(info, 10_000L)
                    when {
                        oidx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val f = codec.outputFormat
                            if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) inRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) inCh = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            if (f.containsKey(MediaFormat.KEY_CHANNEL_MASK)) channelMask = f.getInteger(MediaFormat.KEY_CHANNEL_MASK)
                            // The resampler is rebuilt because its ratio depends on the rate,
                            // which also discards its carried sample and output position.
                            resampler = MonoResampler(inRate)
                        }
                        oidx >= 0 -> {
                            val outBuf = codec.getOutputBuffer(oidx)!!
                            val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                            val isEos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0

                            if (info.size > 0 && !isConfig) {
                                // Output is read as little-endian 16-bit samples; an odd trailing
                                // byte is dropped by the integer division.
                                val shorts = ShortArray(info.size / 2)
                                outBuf.position(info.offset)
                                outBuf.limit(info.offset + info.size)
                                val sb = outBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                                sb.get(shorts)
                                // Interleaved samples become frames, and any trailing partial
                                // frame is ignored.
                                val chunkFrames = if (inCh > 0) shorts.size / inCh else 0

                                if (chunkFrames > 0) {
                                    val rawPts = info.presentationTimeUs
                                    // A negative timestamp, or one above this upper bound, is
                                    // replaced by the cursor so clipping still has a usable
                                    // position.
                                    val pts = if (rawPts in 0..99_999_999_999L) rawPts else cursorOutUs
                                    // Integer microseconds, e.g. 1024 frames at 48000 Hz gives
                                    // 21333 µs.
                                    val frameDurUs = chunkFrames * 1_000_000L / inRate
                                    val chunkEndUs = pts + frameDurUs

                                    val clipStart = max(startUs, pts)
                                    val clipEnd = min(endUs, chunkEndUs)
                                    if (clipEnd > clipStart) {
                                        // Clip edges become frame indices within the buffer.
                                        // Example: pts 1,000,000, startUs 1,010,000, 48 kHz, 1024
                                        // frames gives f0 = 480; clipEnd 1,021,333 gives 1023.98,
                                        // rounded to f1 = 1024, so 544 frames go on.
                                        val f0 = (((clipStart - pts) * inRate) / 1_000_000.0).roundToInt().coerceIn(0, chunkFrames)
                                        val f1 = (((clipEnd - pts) * inRate) / 1_000_000.0).roundToInt().coerceIn(f0, chunkFrames)
                                        val frames = f1 - f0
                                        if (frames > 0) {
                                            val mono = downmixToFloat(shorts, inCh, channelMask, f0, frames)
                                            val rs = resampler.resample(mono)
                                            if (rs.isNotEmpty()) {
                                                // The callback time comes from the cursor before it
                                                // advances, so chunks follow each other in time even
                                                // when the resampler emits uneven counts.
                                                val chStartMs = cursorOutUs / 1000L
                                                cursorOutUs = clipStart + rs.size * 1_000_000L / 16000
                                                if (!onChunk(rs, chStartMs)) stopped = true
                                            }
                                        }
                                    }
                                    // The cursor never moves backwards, and a buffer that is
                                    // skipped entirely still moves it to the buffer's end.
                                    cursorOutUs = max(cursorOutUs, chunkEndUs)
                                    // With a bounded range, decoding ends once a buffer reaches
                                    // endUs, without waiting for the codec's EOS; an open-ended
                                    // range runs to EOS.
                                    if (!isEos && endUs != Long.MAX_VALUE && chunkEndUs >= endUs) outDone = true
                                }
                            }
                            // Every dequeued buffer is returned to the codec, including config and
                            // empty ones, before the EOS flag ends the loop.
                            codec.releaseOutputBuffer(oidx, false)
                            if (isEos) outDone = true
                        }
                        // TRY_AGAIN_LATER：继续下一轮喂输入
                    }
                }
                return Result()
            } catch (e: Cancelled) {
                // Cancelled and DecodeException pass through unchanged; anything else is wrapped
                // so callers only see these two types.
                throw e
            } catch (e: DecodeException) {
                throw e
            } catch (e: Throwable) {
                throw DecodeException("音轨解码失败：${e.javaClass.simpleName}", e)
            } finally {
                // Each release sits in its own runCatching so a failure in stop still lets release
                // and extractor.release run.
                runCatching { codec?.stop() }
                runCatching { codec?.release() }
                runCatching { extractor.release() }
            }
        }

        /**
         * Each output frame is the weighted sum of its channels scaled to [-1, 1), clamped to ±1.
         * Example: a stereo frame (16384, -16384) with weights 0.5/0.5 gives 0.25 − 0.25 = 0.
         */
        private fun downmixToFloat(ss: ShortArray, ch: Int, channelMask: Int, f0: Int, frames: Int): FloatArray {
            val out = FloatArray(frames)
            val w = channelGains(ch, channelMask)
            var s = f0 * ch
            for (i in 0 until frames) {
                var acc = 0f
                for (c in 0 until ch) {
                    acc += (ss[s].toFloat() / 32768f) * w[c]
                    s++
                }
                out[i] = acc.coerceIn(-1f, 1f)
            }
            return out
        }

        /**
         * 下混权重：mask 完整时只保留 FRONT_CENTER；没有时均值；6 声道无 mask 兜底取下标 2 的声道。
         */
        private fun channelGains(channels: Int, channelMask: Int): FloatArray {
            return when {
                channels <= 1 -> floatArrayOf(1f)
                channels == 2 -> floatArrayOf(0.5f, 0.5f)
                else -> {
                    val positions = intArrayOf(
                        AudioFormat.CHANNEL_OUT_FRONT_LEFT,
                        AudioFormat.CHANNEL_OUT_FRONT_RIGHT,
                        AudioFormat.CHANNEL_OUT_FRONT_CENTER,
                        AudioFormat.CHANNEL_OUT_LOW_FREQUENCY,
                        AudioFormat.CHANNEL_OUT_BACK_LEFT,
                        AudioFormat.CHANNEL_OUT_BACK_RIGHT,
                        AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER,
                        AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER,
                        AudioFormat.CHANNEL_OUT_BACK_CENTER,
                        AudioFormat.CHANNEL_OUT_SIDE_LEFT,
                        AudioFormat.CHANNEL_OUT_SIDE_RIGHT,
                    )
                    // Mask bits are matched in the order of positions, and the i-th matched
                    // position is taken as the weight for interleaved channel i.
                    val labeled = positions.filter { channelMask and it != 0 }
                    // The mask is used only when its bit count equals the channel count. A 5.1
                    // mask (FL, FR, FC, LFE, BL, BR) gives weights [0,0,1,0,0,0].
                    val hasUsefulMask = channelMask != 0 && labeled.size == channels
                    val out = FloatArray(channels)
                    if (hasUsefulMask) {
                        for (i in labeled.indices) {
                            out[i] = if (labeled[i] == AudioFormat.CHANNEL_OUT_FRONT_CENTER) 1f else 0f
                        }
                        // If the mask has no front-center bit, every weight is 0 and the code
                        // falls through to the average.
                        if (out.any { it > 0f }) {
                            val sum = out.sum()
                            for (i in out.indices) out[i] /= sum
                            return out
                        }
                    }
                    // This applies only with no mask at all; a mask whose size differs from the
                    // channel count goes straight to the average.
                    if (channelMask == 0 && channels == 6) {
                        for (i in out.indices) out[i] = if (i == 2) 1f else 0f
                        return out
                    }
                    val gain = 1f / channels.toFloat()
                    for (i in out.indices) out[i] = gain
                    out
                }
            }
        }
    }

    /**
     * 流式线性重采样器：维护跨块输入游标和 0/1 个延迟样本，使长音频不漂移。
     */
    private class MonoResampler(private val sampleRate: Int) {
        /**
         * Output sample k is read at input position k × ratio. At 48000 Hz the ratio is 3, so
         * outputs come from inputs 0, 3, 6, and so on.
         */
        private val ratio = sampleRate.toDouble() / 16000.0
        /**
         * outputIndex and inputPos count from the first sample ever passed in, which keeps
         * positions exact across calls instead of adding up per-call rounding.
         */
        private var outputIndex = 0L
        private var inputPos = 0L
        private var carry = FloatArray(0)

        fun resample(input: FloatArray): FloatArray {
            if (input.isEmpty()) return FloatArray(0)
            val inputStart: Long
            val work: FloatArray
            // On the first call there is nothing carried, and the input starts at global position
            // 0.
            if (carry.isEmpty()) {
                inputStart = 0L
                work = input
            } else {
                inputStart = inputPos
                // The previous call's last sample, at global index inputPos, is put first so
                // interpolation can span the gap between calls.
                work = FloatArray(input.size + 1)
                work[0] = carry[0]
                System.arraycopy(input, 0, work, 1, input.size)
            }
            val out = ArrayList<Float>(input.size * 16000 / sampleRate + 2)
            while (true) {
                val localPos = outputIndex * ratio - inputStart
                // Output stops once its position passes the last available sample; later positions
                // wait for the next call.
                if (localPos > (work.size - 1).toDouble()) break
                val left = floor(localPos).toInt()
                val frac = (localPos - left).toFloat()
                val right = left + 1
                // A position exactly on the last sample has no right neighbour and takes that
                // sample as is. Example at ratio 3 with 4 inputs: outputs at 0 and 3 are produced,
                // then 6 is deferred.
                val sample = if (right <= work.size - 1) {
                    work[left] * (1f - frac) + work[right] * frac
                } else {
                    work[left]
                }
                out.add(sample)
                outputIndex++
            }
            carry = floatArrayOf(work[work.size - 1])
            // Continuing the example, inputPos becomes 3. The next 4 inputs make work[0..4] cover
            // global 3..7, so output 2 reads local position 3 and output 3 (position 9) waits for
            // the next call.
            inputPos = inputStart + (work.size - 1)
            return out.toFloatArray()
        }
    }
}
