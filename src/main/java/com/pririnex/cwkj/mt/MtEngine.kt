/*
 * Runs encoder-decoder translation on ONNX Runtime. loadModel creates an encoder and a decoder
 * session for each key and stores them in models, translate looks one up and passes it to
 * decodeBatch, and releaseAll closes every session and empties the map. decodeBatch pads the
 * source ids into one batch and runs the encoder once. It then runs the decoder one token per step
 * for all rows together, picks the highest logit for each unfinished row, and feeds each step's
 * present tensors back as the next step's past. Map access is guarded by the instance monitor,
 * while translate also holds lock so only one translate call decodes at a time.
 */
package com.pririnex.cwkj.mt

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.util.Log
import java.nio.Buffer
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * 基于 ONNX Runtime 的 encoder-decoder 翻译引擎。
 *
 * 按 key 缓存已加载的 encoder / decoder session；翻译时对一批源 token id 做批量贪心自回归解码，
 * 返回各行的目标 token id。
 */
internal class MtEngine {

    /** 单个模型加载后的 session + 元数据。 */
    class LoadedModel(
        @JvmField val encoder: OrtSession,
        @JvmField val decoder: OrtSession,
        val meta: ModelMeta
    )

    /**
     * One environment is shared by every session and tensor created in this class.
     */
    private val environment: OrtEnvironment = OrtEnvironment.getEnvironment()
    /**
     * Keyed by the caller's model key; translate reads it under the instance monitor, and
     * loadModel and releaseAll write it.
     */
    @JvmField val models = HashMap<String, LoadedModel>()
    /**
     * Held for a whole translate call. Translate takes the instance monitor only while looking up
     * the model, so loadModel can run while a decode is in progress.
     */
    private val lock = Any()

    /** 加载并注册一个模型。同 key 已加载则忽略。 */
    @Synchronized
    fun loadModel(key: String, encoderPath: String, decoderPath: String, meta: ModelMeta, intraOpThreads: Int) {
        /**
         * A second load with an existing key keeps the first sessions, and the new paths, meta and
         * thread count are ignored.
         */
        if (models.containsKey(key)) return
        // The options are closed once both sessions exist; an encoder is closed if its decoder fails.
        OrtSession.SessionOptions().use { opts ->
            opts.setIntraOpNumThreads(if (intraOpThreads < 0) 0 else intraOpThreads)
            val enc = environment.createSession(encoderPath, opts)
            // If the decoder cannot be created, the encoder that already exists is closed before
            // the exception is rethrown, so no half-loaded entry is stored.
            val dec = try { environment.createSession(decoderPath, opts) } catch (e: Exception) { enc.close(); throw e }
            models[key] = LoadedModel(enc, dec, meta)
        }
    }

    /**
     * Closes both sessions of every entry and then clears the map, so a later translate call for
     * any key throws IllegalStateException until that model is loaded again.
     */
    @Synchronized
    fun releaseAll() {
        for (model in models.values) {
            model.encoder.close()
            model.decoder.close()
        }
        models.clear()
    }

    /**
     * 翻译一批源句。
     * @param batch 每条为源句的 **token id** 数组（已按该模型词表编码）。
     * @param maxNew 每条最多生成的 token 数（另受 maxTargetLength 限制）。
     * @return 每条目标句的 **token id** 数组（不含起始符，已去 EOS）。
     */
    fun translate(
        key: String,
        batch: ArrayList<IntArray>,
        maxNew: Int,
        perf: Boolean
    ): ArrayList<IntArray> {
        synchronized(lock) {
            // The lookup takes the instance monitor so it never sees the map while loadModel or
            // releaseAll is changing it; a missing key throws instead of decoding.
            val model = synchronized(this) { models[key] }
                ?: throw IllegalStateException("模型未加载：$key")
            return decodeBatch(model, batch, maxNew, key, perf)
        }
    }

    /** 批量自回归：batched greedy，每步喂入各行当前 token，已遇 EOS 的行不再追加；全批结束或本步无新 token 即停。 */
    fun decodeBatch(
        model: LoadedModel,
        batch: ArrayList<IntArray>,
        maxNew: Int,
        perfKey: String,
        perf: Boolean
    ): ArrayList<IntArray> {
        val meta = model.meta
        val batchSize = batch.size
        if (batchSize <= 0) throw IllegalArgumentException("批不能为空")

        // --- 编码：把每条源句 token id 截断到 maxSourceLength，再右补齐到最长长度 ---
        val lens = IntArray(batchSize)
        for (i in 0 until batchSize) {
            val raw = batch[i]
            // Example: with maxSourceLength 4, sources of length 3 and 6 give lens [3, 4].
            lens[i] = minOf(raw.size, meta.maxSourceLength)
        }
        // The floor of 1 keeps the tensor width non-zero when every source is empty; such rows
        // become all padding with mask 0.
        val maxSrc = maxOf(lens.max(), 1)
        val srcIdsBuf = LongBuffer.allocate(batchSize * maxSrc)
        val maskBuf = LongBuffer.allocate(batchSize * maxSrc)
        for (b in 0 until batchSize) {
            for (i in 0 until maxSrc) {
                // Layout is row-major, so element i of row b sits at b*maxSrc+i. With maxSrc 4, a
                // row of length 3 gets padTokenId at index 3 and mask 0 there.
                srcIdsBuf.put(b * maxSrc + i, if (i < lens[b]) batch[b][i].toLong() else meta.padTokenId)
                maskBuf.put(b * maxSrc + i, if (i < lens[b]) 1L else 0L)
            }
        }
        val encoderIds = OnnxTensor.createTensor(environment, srcIdsBuf, longArrayOf(batchSize.toLong(), maxSrc.toLong()))
        val encoderMask = OnnxTensor.createTensor(environment, maskBuf, longArrayOf(batchSize.toLong(), maxSrc.toLong()))

        val decoderInputs = HashMap<String, OnnxTensor>()
        // outTokens grows per row; decoded holds each row's final array, set when EOS appears or
        // after the loop.
        val outTokens = Array(batchSize) { IntArray(0) }
        val decoded = arrayOfNulls<IntArray>(batchSize)

        var encoded: OrtSession.Result? = null
        var lastDecodeResult: OrtSession.Result? = null
        // Tensors created inside the try that must outlive a single step are collected here and
        // closed in finally.
        val ownedTensors = ArrayList<OnnxTensor>()
        try {
            val encodeStart = if (perf) System.nanoTime() else 0L
            val encodedLocal = model.encoder.run(
                mapOf("input_ids" to encoderIds, "attention_mask" to encoderMask)
            )
            encoded = encodedLocal
            val encodeNs = if (perf) System.nanoTime() - encodeStart else 0L
            val encoderHiddenStates = outputTensor(encodedLocal, "last_hidden_state")

            // decoder 首步各层共用空的 self-attention past 与全零的 cross-attention past
            val decoderInputsBase = HashMap<String, OnnxTensor>()
            val pastKeyLen = 0L
            val heads = meta.numHeads
            val headDim = meta.headDim
            // Empty self-attention past of length 0, with shape [batch, heads, 0, headDim]; it is
            // used as both key and value in every layer on the first step.
            val initialDecoderKey = OnnxTensor.createTensor(
                environment,
                FloatBuffer.allocate(0),
                longArrayOf(batchSize.toLong(), heads, pastKeyLen, headDim)
            )
            val crossLen = maxSrc.toLong()
            // Zero-filled cross-attention past of batch*heads*maxSrc*headDim floats, matching the
            // padded source length; it is only used on step 0.
            val initialEncoderKey = OnnxTensor.createTensor(
                environment,
                FloatBuffer.allocate(heads.toInt() * batchSize * maxSrc * headDim.toInt()),
                longArrayOf(batchSize.toLong(), heads, crossLen, headDim)
            )
            ownedTensors.add(initialDecoderKey)
            ownedTensors.add(initialEncoderKey)

            for (i in 0 until meta.numLayers) {
                decoderInputsBase["past_key_values.$i.decoder.key"] = initialDecoderKey
                decoderInputsBase["past_key_values.$i.decoder.value"] = initialDecoderKey
                decoderInputsBase["past_key_values.$i.encoder.key"] = initialEncoderKey
                decoderInputsBase["past_key_values.$i.encoder.value"] = initialEncoderKey
            }

            // finished[b] becomes true once row b emits eosTokenId, and such rows are skipped when
            // tokens are picked.
            val finished = BooleanArray(batchSize)
            val cur = LongArray(batchSize)
            // Every row starts from decoderStartTokenId, which is never included in the returned
            // ids.
            for (b in 0 until batchSize) cur[b] = meta.decoderStartTokenId

            val falseFlag = OnnxTensor.createTensor(environment, booleanArrayOf(false))
            val trueFlag = OnnxTensor.createTensor(environment, booleanArrayOf(true))
            ownedTensors.add(falseFlag)
            ownedTensors.add(trueFlag)

            // Example: maxNew 256 with maxTargetLength 128 allows at most 128 decoder runs; a
            // value of 0 or less skips the loop, and every row returns empty.
            val maxSteps = minOf(maxNew, meta.maxTargetLength)
            var decodeNs = 0L
            var crossCache: HashMap<String, OnnxTensor>? = null
            var past: Map<String, OnnxTensor> = decoderInputsBase
            var steps = 0
            for (step in 0 until maxSteps) {
                val t = if (perf) System.nanoTime() else 0L
                val idsBuf = LongBuffer.allocate(batchSize)
                for (b in 0 until batchSize) idsBuf.put(b, cur[b])
                val decInputIds = OnnxTensor.createTensor(environment, idsBuf, longArrayOf(batchSize.toLong(), 1L))
                // Step 0 passes false together with the empty and zero past; later steps pass true
                // with past taken from the previous result.
                val useCache = if (step == 0) falseFlag else trueFlag

                decoderInputs["input_ids"] = decInputIds
                decoderInputs["encoder_attention_mask"] = encoderMask
                decoderInputs["encoder_hidden_states"] = encoderHiddenStates
                decoderInputs["use_cache_branch"] = useCache
                // decoderInputs is reused, so putAll overwrites the previous step's past entries
                // that have the same names.
                decoderInputs.putAll(past)

                val prevDecodeResult = lastDecodeResult
                val decodeResult = model.decoder.run(decoderInputs)
                decInputIds.close()
                // The previous result is closed only after this run, because its present tensors
                // were this run's past inputs.
                prevDecodeResult?.close()

                val logitsBuf = outputTensor(decodeResult, "logits").floatBuffer
                val vocab = meta.vocabSize.toInt()
                var anyAlive = false
                for (b in 0 until batchSize) {
                    if (finished[b]) continue
                    var best = 0
                    var max = Float.NEGATIVE_INFINITY
                    for (v in 0 until vocab) {
                        // Argmax over row b's slice starting at b*vocab; with vocab 1000, row 2
                        // reads indices 2000 to 2999. Ties keep the lowest id because only a
                        // strictly greater value replaces best.
                        if (logitsBuf.get(b * vocab + v) > max) { max = logitsBuf.get(b * vocab + v); best = v }
                    }
                    val id = best.toLong()
                    // EOS is not appended. The row's tokens so far become its result, and the row
                    // is skipped when tokens are picked later, although its last cur value is
                    // still fed to the decoder.
                    if (id == meta.eosTokenId) {
                        finished[b] = true
                        decoded[b] = outTokens[b]
                    } else {
                        val newOut = IntArray(outTokens[b].size + 1)
                        outTokens[b].copyInto(newOut)
                        newOut[outTokens[b].size] = best
                        outTokens[b] = newOut
                        cur[b] = id
                        anyAlive = true
                    }
                }

                // step0 结束后把 cross-attention present 复制成独立张量固化下来，后续复用
                if (step == 0) {
                    // The copies are needed because step 0's result, which owns these present
                    // tensors, is closed after step 1's run; the frozen copies live in
                    // ownedTensors until finally.
                    val cache = HashMap<String, OnnxTensor>()
                    for (i in 0 until meta.numLayers) {
                        for (part in listOf("key", "value")) {
                            val present = outputTensor(decodeResult, "present.$i.encoder.$part")
                            val src = present.floatBuffer
                            val copy = FloatBuffer.allocate(src.remaining())
                            // duplicate reads without moving the source buffer's position, and
                            // rewind resets the copy to its start so the new tensor sees all the
                            // data.
                            copy.put(src.duplicate())
                            (copy as Buffer).rewind()
                            val frozen = OnnxTensor.createTensor(environment, copy, present.info.shape)
                            ownedTensors.add(frozen)
                            cache["past_key_values.$i.encoder.$part"] = frozen
                        }
                    }
                    crossCache = cache
                }

                // 本步 present 作为下一步的 past
                val nextDecoderInputs = HashMap<String, OnnxTensor>()
                for (i in 0 until meta.numLayers) {
                    // Self-attention past comes from each step's own present output, while
                    // cross-attention past is always the frozen copy from step 0.
                    nextDecoderInputs["past_key_values.$i.decoder.key"] = outputTensor(decodeResult, "present.$i.decoder.key")
                    nextDecoderInputs["past_key_values.$i.decoder.value"] = outputTensor(decodeResult, "present.$i.decoder.value")
                    val cache = crossCache
                    if (cache != null) {
                        nextDecoderInputs["past_key_values.$i.encoder.key"] = cache["past_key_values.$i.encoder.key"]!!
                        nextDecoderInputs["past_key_values.$i.encoder.value"] = cache["past_key_values.$i.encoder.value"]!!
                    }
                }
                // Kept so it can be closed after the next run or in finally.
                lastDecodeResult = decodeResult

                if (perf) { decodeNs += System.nanoTime() - t; steps++ }
                // anyAlive is false only when every row that was still running emitted EOS in this
                // step, which also makes every finished entry true.
                if (!anyAlive || finished.all { it }) break
                past = nextDecoderInputs
            }

            for (b in 0 until batchSize) {
                // Rows that never produced EOS within maxSteps return whatever tokens they
                // generated.
                if (decoded[b] == null) decoded[b] = outTokens[b]
            }

            if (perf) {
                Log.i(
                    "MtEngine",
                    "mt perf | key=$perfKey batch=$batchSize sourceMax=$maxSrc " +
                        "encodeMs=${encodeNs / 1_000_000} decodeMs=${decodeNs / 1_000_000} steps=$steps"
                )
            }

            val outList = ArrayList<IntArray>()
            for (b in 0 until batchSize) {
                val row = decoded[b]
                // After the previous loop every entry is non-null, so the list holds one array per
                // input row, in input order.
                if (row != null) outList.add(row)
            }
            return outList
        } finally {
            // Each close is wrapped so that one failure does not skip the rest and does not
            // replace an exception thrown in the try.
            runCatching { lastDecodeResult?.close() }
            runCatching { encoded?.close() }
            for (t in ownedTensors) {
                runCatching { t.close() }
            }
            // The encoder input tensors are created before the try, so they are closed here, after
            // everything that used them.
            encoderIds.close()
            encoderMask.close()
        }
    }

    companion object {
        /** 从 ONNX 结果按名取 tensor（只接受 tensor 输出）。 */
        fun outputTensor(result: OrtSession.Result, name: String): OnnxTensor {
            // A missing output name throws NoSuchElementException, and a non-tensor output throws
            // IllegalStateException with the value's class name.
            val value = result.get(name).orElseThrow { NoSuchElementException("缺少模型输出：$name") }
            return value as? OnnxTensor
                ?: throw IllegalStateException("模型输出类型不支持：$name（${value.javaClass.simpleName}）")
        }
    }

    data class ModelMeta(
        val vocabSize: Long,
        val decoderStartTokenId: Long,
        val eosTokenId: Long,
        val padTokenId: Long,
        val numHeads: Long,
        val numLayers: Int,
        val headDim: Long,
        val maxSourceLength: Int,
        val maxTargetLength: Int
    ) {
        companion object {
            /**
             * Every key must be present with a numeric value, otherwise the cast throws. Values
             * are converted from any Number type, so a Double 8.0 gives numHeads 8.
             */
            fun fromMap(map: Map<String, Any?>): ModelMeta {
                return ModelMeta(
                    vocabSize = (map["vocabSize"] as Number).toLong(),
                    decoderStartTokenId = (map["decoderStartTokenId"] as Number).toLong(),
                    eosTokenId = (map["eosTokenId"] as Number).toLong(),
                    padTokenId = (map["padTokenId"] as Number).toLong(),
                    numHeads = (map["numHeads"] as Number).toLong(),
                    numLayers = (map["numLayers"] as Number).toInt(),
                    headDim = (map["headDim"] as Number).toLong(),
                    maxSourceLength = (map["maxSourceLength"] as Number).toInt(),
                    maxTargetLength = (map["maxTargetLength"] as Number).toInt()
                )
            }
        }
    }
}
