/*
 * Wraps an OfflineRecognizer set up for Whisper transcription with 16 kHz input and 80-dimension
 * features. The engine assigns the recognizer and the model paths, thread count and language that
 * it was built with. recognize creates a fresh stream for each call, and setLanguage rebuilds the
 * whole config from the stored fields, changing only the language. A missing recognizer in either
 * method, and any failure inside recognize, surface as InferenceException.
 */
package com.pririnex.cwkj.subtitle.asr

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig

class WhisperAsrRecognizer {
    var recognizer: OfflineRecognizer? = null
    var encoderPath = ""
    var decoderPath = ""
    var tokensPath = ""
    var numThreads = 2
    @JvmField var language = ""

    /**
     * Returns the trimmed text and detected language as a pair. The stream is released in the
     * finally block, even when decoding fails.
     */
    fun recognize(samples: FloatArray): Pair<String, String> {
        val loadedRecognizer = recognizer
            ?: throw InferenceException("识别模型尚未加载", null)
        val stream = loadedRecognizer.createStream()
        return try {
            stream.acceptWaveform(samples, sampleRate = ASR_SAMPLE_RATE)
            loadedRecognizer.decode(stream)
            val result = loadedRecognizer.getResult(stream)
            Pair(result.text.trim(), result.lang.trim())
        } catch (error: Throwable) {
            throw InferenceException("AI识别失败：${error.javaClass.simpleName}", error)
        } finally {
            runCatching { stream.release() }
        }
    }

    fun setLanguage(nextLanguage: String) {
        val loadedRecognizer = recognizer
            ?: throw InferenceException("识别模型尚未加载", null)
        val normalizedLanguage = nextLanguage.trim()
        // The trimmed value is compared with the stored one, so setLanguage(" en ") after "en"
        // does nothing.
        if (normalizedLanguage == language) {
            return
        }
        loadedRecognizer.setConfig(
            buildConfig(
                numThreads = numThreads,
                encoderPath = encoderPath,
                decoderPath = decoderPath,
                tokensPath = tokensPath,
                language = normalizedLanguage,
            ),
        )
        // The new language is stored only after setConfig returns, so a failing setConfig leaves
        // the old value in place.
        language = normalizedLanguage
    }

    class InferenceException(
        message: String,
        cause: Throwable?,
    ) : Exception(message, cause)

    companion object {
        private const val ASR_FEATURE_DIM = 80
        private const val ASR_SAMPLE_RATE = 16000

        /**
         * A thread count of 0 or below becomes 1. An empty language is passed through unchanged.
         */
        fun buildConfig(
            numThreads: Int,
            encoderPath: String,
            decoderPath: String,
            tokensPath: String,
            language: String,
        ): OfflineRecognizerConfig = OfflineRecognizerConfig(
            featConfig = FeatureConfig(
                sampleRate = ASR_SAMPLE_RATE,
                featureDim = ASR_FEATURE_DIM,
            ),
            modelConfig = OfflineModelConfig(
                whisper = OfflineWhisperModelConfig(
                    encoder = encoderPath,
                    decoder = decoderPath,
                    language = language,
                    task = "transcribe",
                ),
                tokens = tokensPath,
                numThreads = numThreads.coerceAtLeast(1),
                provider = "cpu",
                modelType = "whisper",
            ),
        )
    }
}
