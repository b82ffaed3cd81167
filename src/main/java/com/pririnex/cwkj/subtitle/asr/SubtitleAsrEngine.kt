/*
 * Transcribes a media file into timed text segments using a Whisper recognizer and a Silero VAD.
 * prepare loads the model into the wrapped WhisperAsrRecognizer and must succeed before transcribe
 * is called, or transcribe throws NotPrepared. During transcribe, AsrAudioDecoder delivers PCM;
 * each sample is copied into the tracker's ring buffer and fed to the VAD in 8000-sample chunks.
 * Each finished speech segment is recognized as soon as it is drained, stripped of bracketed spans
 * and passed to the sink with times in milliseconds, with all timing assuming 16000 samples per
 * second. The cancelled flag is checked by both the decoder and the segment callback, and a run
 * ends by throwing Cancelled or by returning a Summary.
 */
package com.pririnex.cwkj.subtitle.asr

import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import kotlin.math.roundToInt
import java.io.File

class SubtitleAsrEngine(
    private val context: Context,
) {
    private val audioDecoder = AsrAudioDecoder()
    private val recognizer = WhisperAsrRecognizer()

    // Matches bracketed spans such as "[...]", "(...)", "（...）" or "【...】".
    private val bracketPattern = Regex("[\\[\\(（【][^\\]\\)）】]*[\\]\\)）】]")

    /**
     * False from the moment an old model is detached until the new one is fully built, and again
     * after release.
     */
    @Volatile
    var prepared: Boolean = false
        private set

    // Parameters retained by prepare().
    @JvmField @Volatile
    var cancelled = false
    private var perfLedger: Boolean = false
    /**
     * Null means auto-detect mode. A non-blank prepared language fixes the recognizer's language
     * and disables per-run language pinning.
     */
    private var language: String? = null

    fun prepare(
        encoderPath: String,
        decoderPath: String,
        tokensPath: String,
        numThreads: Int,
        perfLedger: Boolean,
        language: String,
    ) {
        // require throws before anything is changed, so a missing file leaves the current model
        // loaded and prepared unchanged.
        for (path in listOf(encoderPath, decoderPath, tokensPath)) {
            require(File(path).isFile) { "模型文件不存在：$path" }
        }
        val perfStartNanos = System.nanoTime()
        val config = WhisperAsrRecognizer.buildConfig(
            numThreads, encoderPath, decoderPath, tokensPath, language,
        )
        // The old instance is detached before release. If building the new one throws, recognizer
        // stays null and prepared false, so capabilities report not ready and transcribe throws
        // NotPrepared.
        val previous = recognizer.recognizer
        recognizer.recognizer = null
        prepared = false
        // A failure while releasing the old instance is ignored so that loading can continue.
        runCatching { previous?.release() }
        recognizer.recognizer = OfflineRecognizer(config = config)
        // These settings are stored only after the constructor succeeds, so setLanguage later
        // rebuilds the config with the paths of the model that is actually loaded.
        recognizer.encoderPath = encoderPath
        recognizer.decoderPath = decoderPath
        recognizer.tokensPath = tokensPath
        recognizer.numThreads = numThreads
        recognizer.language = language
        this.perfLedger = perfLedger
        this.language = language.trim().ifEmpty { null }
        prepared = true
        Log.i(
            "SubtitleAsrEngine",
            "asr model loaded | language=${language.ifEmpty { "auto" }}",
        )
        if (perfLedger) {
            Log.i(
                "SubtitleAsrEngine",
                "asr perf prepare | loadMs=${(System.nanoTime() - perfStartNanos) / 1_000_000} " +
                    "threads=$numThreads",
            )
        }
    }

    /**
     * Setting cancelled makes any later check of the flag stop a run. The bridge clears the flag
     * again on the next start.
     */
    fun release() {
        cancelled = true
        runCatching { recognizer.recognizer?.release() }
        recognizer.recognizer = null
        recognizer.language = ""
        prepared = false
    }

    @Throws(Cancelled::class, AsrAudioDecoder.Cancelled::class)
    fun transcribe(
        path: String,
        fromMs: Long,
        toMs: Long,
        maxSpeechSec: Float,
        rollbackSec: Float,
        vadModelPath: String,
        pinLanguageAfterSec: Float,
        segmentSink: (Long, Long, String) -> Unit,
        progress: (Long, Long) -> Unit,
    ): Summary {
        // Thrown before the VAD is created, so nothing needs releasing. The bridge reports it as
        // ASR_FAILED.
        if (!prepared) throw NotPrepared()
        // In auto mode a language pinned by an earlier run is cleared, so detection starts afresh.
        if (language == null) recognizer.setLanguage("")
        // The duration is used only in progress events. Any metadata failure or unparsable value
        // gives 0.
        val totalDurationMs = runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
            } finally {
                runCatching { retriever.release() }
            }
        }.getOrElse { 0L }

        val perfEnabled = perfLedger
        val perfStartNanos = System.nanoTime()
        var perfWhisperNanos = 0L
        // Covers VAD work and the recognition done while draining segments.
        var perfVadNanos = 0L
        var perfInferSegments = 0
        var perfRecognizeCalls = 0
        var perfSkippedSegments = 0
        var perfRuntimeFailures = 0

        // Starting at minus the interval makes the first PCM callback always report progress,
        // because 0 - (-2000) = 2000, which is at least 2000.
        var lastProgressMs = -PROGRESS_INTERVAL_MS
        // A new VAD is built for each run and released in the finally block below.
        // maxSpeechDuration is the caller's maxSpeechSec, which cuts long stretches of speech into
        // separate segments.
        val vad = Vad(
            assetManager = context.assets,
            config = VadModelConfig(
                sileroVadModelConfig = SileroVadModelConfig(
                    model = vadModelPath,
                    threshold = 0.5f,
                    minSilenceDuration = 0.25f,
                    minSpeechDuration = 0.25f,
                    windowSize = 512,
                    maxSpeechDuration = maxSpeechSec,
                ),
                sampleRate = 16000,
                numThreads = 1,
                provider = "cpu",
            ),
        )
        // This is the leading context in samples; for example, 16000 × 0.2 = 3200 samples.
        val leadingContextSamples = (16000 * rollbackSec).roundToInt()
        val segmentTracker = AsrSegmentTracker(vad, leadingContextSamples)
        // Returning false stops both the drain and the PCM handler. A failed recognition is
        // counted and its segment dropped, and the run continues unless it was cancelled.
        val segmentCallback: (AsrSegmentTracker.Segment) -> Boolean = callback@{ segment ->
            if (cancelled) return@callback false
            val recognizeStart = if (perfEnabled) System.nanoTime() else 0L
            val outcome = try {
                recognizer.recognize(segment.samples)
            } catch (e: WhisperAsrRecognizer.InferenceException) {
                perfRuntimeFailures++
                return@callback !cancelled
            }
            if (perfEnabled) {
                perfWhisperNanos += System.nanoTime() - recognizeStart
                perfRecognizeCalls++
            }
            // Removes bracketed spans, so "[Music] hello" becomes "hello". A segment made only of
            // such spans becomes empty and is skipped, and this is counted even when the perf log
            // is off.
            val text = bracketPattern.replace(outcome.first, "").trim()
            if (text.isEmpty()) {
                perfSkippedSegments++
                return@callback !cancelled
            }
            // In auto mode, keep the detected language once enough audio has been heard.
            if (language == null && outcome.second.isNotEmpty() &&
                segment.startSample >= pinLanguageAfterSec * 16000f
            ) {
                // startSample counts from the first decoded sample, not from fromMs. With the 5 s
                // default, only segments starting at sample 80000 or later can pin the language.
                recognizer.setLanguage(outcome.second)
            }
            // Example: startSample 48000 and fromMs 10000 give 10000 + 3000 = 13000 ms, and 24000
            // samples then give an end of 14500 ms. The start includes leading context when the
            // ring still held it.
            val startMs = fromMs + (segment.startSample * 1000L / 16000L)
            val endMs = startMs + segment.samples.size * 1000L / 16000L
            segmentSink(startMs, endMs, text)
            perfInferSegments++
            !cancelled
        }

        try {
            // Its boolean result is handed back to the decoder; it is false once a drain has
            // stopped because of cancellation.
            val pcmHandler: (FloatArray, Long) -> Boolean = { samples, positionMs ->
                val vadStart = if (perfEnabled) System.nanoTime() else 0L
                // Keep the most recent audio so segments can be cut again with leading context.
                val pcmBuffer = segmentTracker.pcmBuffer
                val capacity = RollingPcmBuffer.MAX_BUFFER_SAMPLES
                for (sample in samples) {
                    // Once the ring is full, each new sample overwrites the oldest one and
                    // advances head and firstSample together, so firstSample stays the index
                    // stored at ring[head]. The ring holds 192000 samples, which is 12 s at 16000
                    // per second.
                    pcmBuffer.ring[(pcmBuffer.head + pcmBuffer.count) % capacity] = sample
                    if (pcmBuffer.count < capacity) {
                        pcmBuffer.count++
                    } else {
                        pcmBuffer.head = (pcmBuffer.head + 1) % capacity
                        pcmBuffer.firstSample++
                    }
                }
                pcmBuffer.endSample += samples.size.toLong()
                // Feed the VAD in whole chunks and drain finished segments after each one.
                var keepGoing = true
                var offset = 0
                while (keepGoing && offset < samples.size) {
                    // Example: with 3000 samples pending and 6000 arriving, 5000 are copied to
                    // fill the chunk, the chunk is fed, and the remaining 1000 start the next
                    // chunk.
                    val chunk = segmentTracker.pendingChunk
                    val copyLen = minOf(chunk.size - segmentTracker.pendingSamples, samples.size - offset)
                    System.arraycopy(samples, offset, chunk, segmentTracker.pendingSamples, copyLen)
                    segmentTracker.pendingSamples += copyLen
                    offset += copyLen
                    if (segmentTracker.pendingSamples == chunk.size) {
                        // The chunk array is reused for later input, so the VAD is given a copy.
                        segmentTracker.vad.acceptWaveform(chunk.copyOf())
                        segmentTracker.pendingSamples = 0
                        keepGoing = segmentTracker.drainSegments(segmentCallback)
                    }
                }
                if (perfEnabled) perfVadNanos += System.nanoTime() - vadStart
                if (positionMs - lastProgressMs >= PROGRESS_INTERVAL_MS) {
                    lastProgressMs = positionMs
                    progress(positionMs, totalDurationMs)
                }
                keepGoing
            }
            // The lambda lets the decoder poll the cancel flag. AsrAudioDecoder.Cancelled skips
            // the flush below but still reaches the finally block.
            AsrAudioDecoder.decode(
                path,
                fromMs,
                toMs,
                { cancelled },
                pcmHandler,
            )
            // After decoding, the partial last chunk and the VAD's tail are flushed so that the
            // final speech is still recognized. A cancelled run drains nothing, because the
            // callback returns false at once.
            val vadFlushStart = if (perfEnabled) System.nanoTime() else 0L
            if (segmentTracker.pendingSamples > 0) {
                val tail = segmentTracker.pendingChunk.copyOf(segmentTracker.pendingSamples)
                vad.acceptWaveform(tail)
                segmentTracker.pendingSamples = 0
            }
            vad.flush()
            segmentTracker.drainSegments(segmentCallback)
            if (perfEnabled) perfVadNanos += System.nanoTime() - vadFlushStart
        } finally {
            // The VAD is released on every path, including exceptions.
            runCatching { vad.release() }
        }

        if (perfEnabled) {
            val totalMs = (System.nanoTime() - perfStartNanos) / 1_000_000
            val pipelineMs = perfVadNanos / 1_000_000
            val whisperMs = perfWhisperNanos / 1_000_000
            // pipelineMs includes recognition time. For example, a total of 10000, a pipeline of
            // 7000 and whisper time of 5000 give 2000 ms of VAD time and 3000 ms of decode time.
            val vadMs = (pipelineMs - whisperMs).coerceAtLeast(0L)
            val decodeMs = (totalMs - pipelineMs).coerceAtLeast(0L)
            Log.i(
                "SubtitleAsrEngine",
                "asr perf | from=$fromMs to=$toMs totalMs=$totalMs decodeMs=$decodeMs " +
                    "vadMs=$vadMs whisperMs=$whisperMs segments=$perfInferSegments " +
                    "inferCalls=$perfRecognizeCalls skipped=$perfSkippedSegments " +
                    "failed=$perfRuntimeFailures",
            )
        }
        // This is checked after logging, so a cancelled run throws even if segments were already
        // sent to the sink.
        if (cancelled) throw Cancelled()
        // Fail when no segment produced text and at least one recognition failed.
        if (perfInferSegments == 0 && perfRuntimeFailures > 0) {
            // The bridge reports this as ASR_FAILED.
            throw WhisperAsrRecognizer.InferenceException(
                "AI识别失败（$perfRuntimeFailures 段）",
                null,
            )
        }
        // The count covers only segments whose text reached the sink.
        return Summary(segmentCount = perfInferSegments)
    }

    class Summary(
        @JvmField val segmentCount: Int,
    )

    class Cancelled : Exception("asr cancelled")

    class NotPrepared : Exception("asr model not prepared")

    private companion object {
        const val PROGRESS_INTERVAL_MS = 2000L
    }
}
