// Stand-in for sherpa-onnx's Silero VAD (not on Maven Central): runs no model; a window is speech when its RMS reaches threshold / 10.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

data class SileroVadModelConfig(
    var model: String = "",
    var threshold: Float = 0.5f,
    var minSilenceDuration: Float = 0.25f,
    var minSpeechDuration: Float = 0.25f,
    var windowSize: Int = 512,
    var maxSpeechDuration: Float = 5f,
)

data class VadModelConfig(
    var sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    var sampleRate: Int = 16000,
    var numThreads: Int = 1,
    var provider: String = "cpu",
)

class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(assetManager: AssetManager? = null, val config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val rate = config.sampleRate
    private val segments = ArrayDeque<SpeechSegment>()
    private val window = FloatArray(silero.windowSize)
    private var filled = 0
    // Index of the next window's first sample, counted from the first sample fed.
    private var position = 0
    // The open speech run: its first sample, its samples and how many of them end in silence.
    private var speechStart = -1
    private var speech = FloatArray(0)
    private var speechLen = 0
    private var silence = 0

    fun acceptWaveform(samples: FloatArray) {
        for (sample in samples) {
            window[filled++] = sample
            if (filled == window.size) {
                step(filled)
                filled = 0
            }
        }
    }

    fun empty() = segments.isEmpty()

    fun front() = segments.first()

    fun pop() {
        segments.removeFirst()
    }

    /** Takes in a partial last window and closes the open speech run. */
    fun flush() {
        if (filled > 0) step(filled)
        filled = 0
        close()
    }

    fun release() {
        segments.clear()
    }

    private fun step(n: Int) {
        var energy = 0.0
        for (i in 0 until n) energy += window[i] * window[i]
        val isSpeech = sqrt(energy / n) >= silero.threshold / 10.0
        if (speechStart < 0 && isSpeech) {
            speechStart = position
            speechLen = 0
            silence = 0
        }
        if (speechStart >= 0) {
            if (speechLen + n > speech.size) speech = speech.copyOf(maxOf(speech.size * 2, speechLen + n))
            System.arraycopy(window, 0, speech, speechLen, n)
            speechLen += n
            silence = if (isSpeech) 0 else silence + n
            if (silence >= silero.minSilenceDuration * rate || speechLen >= silero.maxSpeechDuration * rate) close()
        }
        position += n
    }

    private fun close() {
        val length = speechLen - silence
        if (speechStart >= 0 && length >= silero.minSpeechDuration * rate) {
            segments.addLast(SpeechSegment(speechStart, speech.copyOf(length)))
        }
        speechStart = -1
        speechLen = 0
        silence = 0
    }
}
