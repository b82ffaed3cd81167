/*
 * Holds the system AudioManager, or null when the service is not an AudioManager, and turns raw
 * volume steps into a percentage map.
 */
package com.pririnex.cwkj.player

import android.content.Context
import android.media.AudioManager

/**
 * 系统媒体音量相关的辅助类。
 */
class MediaVolumeController(context: Context) {
    val audioManager: AudioManager? =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    companion object {
        /**
         * volume is current/max as a percentage, so 7 of 15 gives about 46.67, while maxVolume
         * stays the raw step count. A maxVolume of 0 yields NaN or Infinity.
         */
        internal fun buildVolumeMap(currentVolume: Int, maxVolume: Int): Map<String, Any> {
            return mapOf(
                "volume" to currentVolume.toDouble() / maxVolume.toDouble() * 100.0,
                "maxVolume" to maxVolume,
            )
        }
    }
}
