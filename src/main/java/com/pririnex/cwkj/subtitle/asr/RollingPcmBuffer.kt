package com.pririnex.cwkj.subtitle.asr

/**
 * Keeps the newest 192000 samples, twelve seconds at 16 kHz.
 */
class RollingPcmBuffer {
    val ring = FloatArray(MAX_BUFFER_SAMPLES)

    // Sample index stored at ring[head]; endSample is one past the newest sample.
    var firstSample = 0L
    var endSample = 0L
    var head = 0
    var count = 0

    companion object {
        const val MAX_BUFFER_SAMPLES = 192000
    }
}
