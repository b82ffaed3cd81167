// Stand-in for sherpa-onnx's offline recognizer (not on Maven Central): checks its model files, reads tokens.txt, runs no model; the text is the length of the audio it got.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File

/**
 * The assetManager argument is ignored in this stub, so every model path must be a plain file,
 * while sherpa-onnx reads the files from assets when an AssetManager is given.
 */
data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)

data class OfflineWhisperModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var language: String = "",
    var task: String = "transcribe",
)

data class OfflineModelConfig(
    var whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var provider: String = "cpu",
    var modelType: String = "",
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

class OfflineRecognizerResult(val text: String, val lang: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var result: OfflineRecognizerResult? = null

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {}
}

class OfflineRecognizer(assetManager: AssetManager? = null, config: OfflineRecognizerConfig) {
    private var config = config
    private var tokens = load(config)

    fun setConfig(config: OfflineRecognizerConfig) {
        tokens = load(config)
        this.config = config
    }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        val ms = stream.samples.size * 1000L / stream.sampleRate
        stream.result = OfflineRecognizerResult("speech $ms ms", config.modelConfig.whisper.language)
    }

    fun getResult(stream: OfflineStream) = stream.result ?: OfflineRecognizerResult("", "")

    fun release() {}

    private fun load(config: OfflineRecognizerConfig): List<String> {
        val model = config.modelConfig
        for (path in listOf(model.whisper.encoder, model.whisper.decoder, model.tokens)) {
            require(File(path).isFile) { "No such file: $path" }
        }
        val tokens = File(model.tokens).readLines().filter { it.isNotBlank() }.map { it.substringBeforeLast(' ') }
        require(tokens.isNotEmpty()) { "No tokens in ${model.tokens}" }
        return tokens
    }
}
