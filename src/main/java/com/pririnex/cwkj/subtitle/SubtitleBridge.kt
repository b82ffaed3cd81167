/*
 * Answers subtitle calls from Dart. Both methods first check the path on the calling thread, then
 * queue a task on a single-thread executor, so the blocking work runs away from the caller and one
 * call at a time. Each task receives this bridge, the path and the pending result, and extraction
 * also gets the track index.
 */
package com.pririnex.cwkj.subtitle

import android.os.Handler
import android.os.Looper
import app.bridge.DispatchTask
import app.bridge.ResultTask
import app.concurrent.NamedThreadFactory
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * MethodChannel `com.pririnex.cwkj/subtitle`：探测本机视频的内嵌字幕轨、提取其中一条的 cue。
 * 两者都是阻塞 IO，在单线程执行器上运行，结果经 [mainHandler] 回传。
 */
class SubtitleBridge(
    val probe: EmbeddedSubtitleProbe,
    val extractor: EmbeddedSubtitleExtractor,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    /**
     * The channel name must match the name the Dart side uses, or no call reaches this handler.
     */
    val channel = MethodChannel(messenger, "com.pririnex.cwkj/subtitle")
    /**
     * With one worker thread, at most one probe or extraction runs at a time, and later calls wait
     * their turn in the order they arrived.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(1))

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "probeSubtitleTracks", "extractCues" -> {
                // DispatchTask casts the path outside its try, so a missing path is answered here.
                val path = call.argument<String>("path")
                // A null, empty or whitespace-only path is rejected at once with INVALID_ARGUMENT,
                // and nothing is queued.
                if (path.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENT", "缺少本机文件路径", null)
                } else if (call.method == "probeSubtitleTracks") {
                    executor.execute(DispatchTask(3, this, path, result))
                } else {
                    // Dart integers may arrive as Integer or Long, so any Number is accepted; for
                    // example 2L becomes 2. A missing trackIndex becomes -1.
                    val trackIndex = call.argument<Number>("trackIndex")?.toInt() ?: -1
                    executor.execute(ResultTask(this, path, trackIndex, result))
                }
            }
            else -> result.notImplemented()
        }
    }
}
