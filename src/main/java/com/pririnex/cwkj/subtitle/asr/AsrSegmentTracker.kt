package com.pririnex.cwkj.subtitle.asr

import com.k2fsa.sherpa.onnx.Vad

// Ring-buffered PCM, Silero VAD and shared leading-context policy.
class AsrSegmentTracker(
    val vad: Vad,
    prerollSamples: Int,
) {
    val pendingChunk = FloatArray(CHUNK_SIZE)
    private val prerollSamples = prerollSamples.coerceAtLeast(0)
    val pcmBuffer = RollingPcmBuffer()
    var pendingSamples = 0

    /**
     * Pops every finished VAD segment and passes it to callback. Returns false as soon as callback
     * does, which leaves any later segments queued in the VAD.
     */
    fun drainSegments(callback: (Segment) -> Boolean): Boolean {
        while (!vad.empty()) {
            val segment = vad.front()
            vad.pop()
            val startSample = segment.start.toLong()
            val endSample = startSample + segment.samples.size
            val inferStart = maxOf(0L, startSample - prerollSamples)
            // Copy the leading context plus the segment from the ring buffer, as far as it still holds them.
            val clippedStart = maxOf(inferStart, pcmBuffer.firstSample)
            val clippedEnd = minOf(endSample, pcmBuffer.endSample)
            val samples = if (clippedEnd <= clippedStart) {
                FloatArray(0)
            } else {
                val output = FloatArray((clippedEnd - clippedStart).toInt())
                // The ring index of clippedStart is its offset from the oldest sample plus head,
                // wrapped. For example, head 100, firstSample 500000 and clippedStart 500010 give
                // index 110.
                var sourceIndex = ((clippedStart - pcmBuffer.firstSample + pcmBuffer.head) %
                    RollingPcmBuffer.MAX_BUFFER_SAMPLES).toInt()
                var written = 0
                while (written < output.size) {
                    val run = minOf(output.size - written, RollingPcmBuffer.MAX_BUFFER_SAMPLES - sourceIndex)
                    System.arraycopy(pcmBuffer.ring, sourceIndex, output, written, run)
                    written += run
                    sourceIndex = (sourceIndex + run) % RollingPcmBuffer.MAX_BUFFER_SAMPLES
                }
                output
            }
            // With a segment at 32000 of 16000 samples and a preroll of 3200, inferStart is 28800,
            // endSample is 48000, and expected is 19200.
            val expected = (endSample - inferStart).toInt()
            // If the ring no longer holds the whole span, the VAD's own samples are used instead,
            // without leading context, and the segment starts at the VAD's start.
            val finalSamples = if (samples.size == expected) samples else segment.samples
            val segmentStart = if (samples.size == expected) inferStart else startSample
            val keepGoing = callback(Segment(startSample = segmentStart, samples = finalSamples))
            if (!keepGoing) return false
        }
        return true
    }

    class Segment(
        val startSample: Long,
        val samples: FloatArray,
    )

    private companion object {
        const val CHUNK_SIZE = 8000
    }
}
