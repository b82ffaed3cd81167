/*
 * Exposes the speech recognition engine to Flutter over one method channel and routes each call by
 * its method name. Capability queries, model loading, transcription and release all run on one
 * single-threaded executor, so they run in the order they were submitted and never overlap.
 * Replies and events are posted back to the main looper. A start call is answered at once, and the
 * run then streams segment and progress events, followed by one final done or error event, through
 * the channel's "event" method. The busy flag refuses a second start while one is running, and
 * cancel only sets the engine's flag, which the running work polls.
 */
package com.pririnex.cwkj.subtitle.asr

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

class SubtitleAsrBridge(
    private val context: Context,
    @JvmField val engine: SubtitleAsrEngine,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    @JvmField val channel = MethodChannel(messenger, "com.pririnex.cwkj/asr")
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every engine method call goes through this single worker thread, named "subtitle-asr". Only
     * the cancel flag is written from the calling thread.
     */
    val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "subtitle-asr")
    }
    /**
     * Volatile because it is set on the channel thread before the work is queued and cleared on
     * the worker after the run. A second start is therefore refused with ASR_BUSY until the final
     * event is about to be posted.
     */
    @JvmField @Volatile
    var busy = false

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "capabilities" -> executor.execute {
                // Because this is queued behind any pending prepare or release, the reported state
                // reflects them once they have run.
                val capabilities = mapOf("prepared" to engine.prepared)
                mainHandler.post { result.success(capabilities) }
            }
            "prepare" -> {
                // A missing or blank value becomes an empty string, so the check below rejects
                // both. An empty language is later treated by the engine as auto-detect.
                val encoderPath = call.argument<String>("encoderPath")?.trim().orEmpty()
                val decoderPath = call.argument<String>("decoderPath")?.trim().orEmpty()
                val tokensPath = call.argument<String>("tokensPath")?.trim().orEmpty()
                val numThreads = call.argument<Number>("numThreads")?.toInt() ?: 2
                val perfLedger = call.argument<Boolean>("perfLedger") ?: false
                val language = call.argument<String>("language")?.trim().orEmpty()
                if (encoderPath.isEmpty() || decoderPath.isEmpty() || tokensPath.isEmpty()) {
                    result.error("INVALID_ARGUMENT", "缺少识别模型参数", null)
                    return
                }
                executor.execute {
                    try {
                        // Any throwable from prepare is turned into ASR_PREPARE_FAILED, carrying
                        // the exception message or, if there is none, the class name. This
                        // includes the require failure for a missing model file.
                        engine.prepare(
                            encoderPath, decoderPath, tokensPath,
                            numThreads, perfLedger, language,
                        )
                        mainHandler.post { result.success(true) }
                    } catch (error: Throwable) {
                        mainHandler.post {
                            result.error("ASR_PREPARE_FAILED", error.message ?: error.javaClass.simpleName, null)
                        }
                    }
                }
            }
            "start" -> {
                if (busy) {
                    result.error("ASR_BUSY", "已有识别任务在进行", null)
                    return
                }
                val path = call.argument<String>("path")?.trim().orEmpty()
                if (path.isEmpty() || !File(path).isFile) {
                    result.error("INVALID_ARGUMENT", "媒体文件不存在", null)
                    return
                }
                // fromMs is added to every segment time the engine reports. Both values default to
                // 0 when absent.
                val fromMs = call.argument<Number>("fromMs")?.toLong() ?: 0L
                val toMs = call.argument<Number>("toMs")?.toLong() ?: 0L
                // The defaults are 7 s of maximum speech per VAD segment, 0.2 s of leading
                // context, and language pinning after 5 s of audio.
                val maxSpeechSec = call.argument<Number>("maxSpeechSec")?.toFloat() ?: 7f
                val rollbackSec = call.argument<Number>("rollbackSec")?.toFloat() ?: 0.2f
                val vadAsset = call.argument<String>("vadAsset")?.trim().orEmpty()
                val pinLanguageAfterSec =
                    call.argument<Number>("pinLanguageAfterSec")?.toFloat() ?: 5f
                busy = true
                // A cancel from before this start is cleared here, not on the worker, so a cancel sent
                // after start answers is kept while queued work runs first.
                engine.cancelled = false
                // The call is answered before any work runs, so the outcome of the run reaches
                // Flutter only as an event.
                result.success(true)
                executor.execute {
                    // The final event is built from the outcome. A normal return gives "done" with
                    // the segment count, either cancellation type gives ASR_CANCELLED, and
                    // anything else, including NotPrepared and inference failures, gives
                    // ASR_FAILED.
                    val event: Map<String, Any?> = try {
                        val summary = engine.transcribe(
                            path, fromMs, toMs, maxSpeechSec, rollbackSec, vadAsset,
                            pinLanguageAfterSec,
                            { startMs, endMs, text ->
                                val segment = mapOf(
                                    "type" to "segment",
                                    "startMs" to startMs,
                                    "endMs" to endMs,
                                    "text" to text,
                                )
                                // The engine callbacks run on the worker thread, so each event is
                                // posted to the main looper. Posting through one handler keeps the
                                // events in the order they were produced.
                                mainHandler.post { channel.invokeMethod("event", segment) }
                            },
                            { positionMs, durationMs ->
                                val progress = mapOf(
                                    "type" to "progress",
                                    "positionMs" to positionMs,
                                    "durationMs" to durationMs,
                                )
                                mainHandler.post { channel.invokeMethod("event", progress) }
                            },
                        )
                        mapOf("type" to "done", "segments" to summary.segmentCount)
                    } catch (error: SubtitleAsrEngine.Cancelled) {
                        cancelledError()
                    } catch (error: AsrAudioDecoder.Cancelled) {
                        cancelledError()
                    } catch (error: Throwable) {
                        mapOf(
                            "type" to "error",
                            "code" to "ASR_FAILED",
                            "message" to (error.message ?: error.javaClass.simpleName),
                        )
                    }
                    // Cleared before the final event is posted, so Flutter may start a new run as
                    // soon as it receives that event.
                    busy = false
                    mainHandler.post { channel.invokeMethod("event", event) }
                }
            }
            "release" -> executor.execute {
                // Queued behind any running transcription, so release takes effect only after that
                // run has finished.
                engine.release()
                mainHandler.post { result.success(true) }
            }
            "cancel" -> {
                // Set directly on the calling thread, not on the executor, so it reaches a
                // transcription that is already running. That run stops at its next decoder poll
                // or segment callback.
                engine.cancelled = true
                result.success(true)
            }
            else -> result.error("NOT_IMPLEMENTED", "未知的AI识别方法：${call.method}", null)
        }
    }

    companion object {
        /**
         * Shared by both cancellation catch branches so that they report the same code and
         * message.
         */
        @JvmStatic
        fun cancelledError(): Map<String, Any?> = mapOf(
            "type" to "error",
            "code" to "ASR_CANCELLED",
            "message" to "已取消",
        )
    }
}
