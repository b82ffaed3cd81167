/*
 * Receives calls on the cx/mt_engine method channel, validates and normalises their arguments on
 * the calling thread, and replies with an error at once when required ones are missing. Valid
 * loadModel, translate and releaseModel requests are wrapped in task objects together with this
 * bridge and the channel result. These tasks go to a single-thread executor, so they run one at a
 * time in the order they were submitted.
 */
package com.pririnex.cwkj.mt

import app.bridge.BridgeTask
import app.concurrent.ModelLoadTask
import app.concurrent.NamedThreadFactory
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * MethodChannel `cx/mt_engine` 的原生处理端：校验参数后把加载、翻译、释放交给单线程执行器。
 */
internal class MtEngineBridge(@JvmField val engine: MtEngine, messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {

    companion object

    val channel = MethodChannel(messenger, "cx/mt_engine")
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * With one worker thread, a translation queued after a load runs only after that load has
     * finished, and no two tasks run at the same time.
     */
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(0))

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadModel" -> {
                // An absent value becomes an empty string and is then trimmed, so one emptiness
                // check rejects both null and blank values.
                val key = (call.argument<String>("key") ?: "").trim()
                val encoderPath = (call.argument<String>("encoderPath") ?: "").trim()
                val decoderPath = (call.argument<String>("decoderPath") ?: "").trim()
                @Suppress("UNCHECKED_CAST")
                val metaMap = call.argument<Map<String, Any?>>("meta")
                // A missing thread count becomes 0, the same value loadModel uses in place of a
                // negative count.
                val intraOpThreads = call.argument<Number>("intraOpThreads")?.toInt() ?: 0
                if (key.isEmpty() || encoderPath.isEmpty() || decoderPath.isEmpty() || metaMap == null) {
                    result.error("MT_INVALID_ARGUMENT", "缺少模型参数", null)
                    return
                }
                executor.execute(
                    ModelLoadTask(
                        metaMap, this, key, encoderPath, decoderPath, intraOpThreads, result
                    )
                )
            }

            "translate" -> {
                val key = (call.argument<String>("key") ?: "").trim()
                @Suppress("UNCHECKED_CAST")
                val batchArg = call.argument<List<Any?>>("batch")
                // When the caller omits them, the defaults are 256 new tokens and no timing log.
                val maxNew = call.argument<Number>("maxNew")?.toInt() ?: 256
                val perf = call.argument<Boolean>("perf") ?: false
                if (key.isEmpty() || batchArg == null || batchArg.isEmpty()) {
                    result.error("MT_INVALID_ARGUMENT", "缺少翻译批参数", null)
                    return
                }
                val batch = ArrayList<IntArray>()
                // Each item may be a list of numbers or an IntArray; any other item is dropped,
                // and the call is rejected only if every item is dropped.
                for (item in batchArg) {
                    @Suppress("UNCHECKED_CAST")
                    val ids = when (item) {
                        is List<*> -> item.map { (it as Number).toInt() }.toIntArray()
                        is IntArray -> item
                        else -> null
                    }
                    if (ids != null) batch.add(ids)
                }
                if (batch.isEmpty()) {
                    result.error("MT_INVALID_ARGUMENT", "翻译批为空", null)
                    return
                }
                executor.execute(BridgeTask(this, key, batch, maxNew, perf, result))
            }

            "releaseModel" -> {
                val key = (call.argument<String>("key") ?: "").trim()
                // The key is trimmed but not checked for emptiness before the release task is
                // queued.
                executor.execute(ModelReleaseTask(key, this, result))
            }

            else -> result.error("MT_NOT_IMPLEMENTED", "未知的翻译方法：${call.method}", null)
        }
    }
}
