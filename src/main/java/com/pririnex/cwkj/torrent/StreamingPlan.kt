/*
 * Pairs a priority array with an optional range that may be null.
 */
package com.pririnex.cwkj.torrent

import org.libtorrent4j.Priority

internal class StreamingPlan(
  val priorities: Array<Priority>,
  val watchedFilePriorityRange: IntRange?,
)
