/*
 * Pairs a media3 track group with the index of one track inside it.
 */
package com.pririnex.cwkj.player

import androidx.media3.common.TrackGroup

internal object SubtitleSelection {
    data class Target(
        val trackGroup: TrackGroup,
        val trackIndex: Int,
    )
}
