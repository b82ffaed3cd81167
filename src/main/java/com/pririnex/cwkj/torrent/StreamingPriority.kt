/*
 * Gives short aliases to four libtorrent4j Priority constants, shared through a single object.
 */
package com.pririnex.cwkj.torrent

import org.libtorrent4j.Priority

internal object StreamingPriority {
  val TOP: Priority = Priority.TOP_PRIORITY
  val SIX: Priority = Priority.SIX
  val LOW: Priority = Priority.LOW
  val IGNORE: Priority = Priority.IGNORE
}
