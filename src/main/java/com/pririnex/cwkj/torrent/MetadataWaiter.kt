/*
 * Holds one-shot callbacks for one info hash: the atomic flag lets only the first fail or complete
 * call run its handler, even across threads.
 */
package com.pririnex.cwkj.torrent

import java.util.concurrent.atomic.AtomicBoolean

internal class MetadataWaiter(
  val infoHash: String,
  val deadline: Long,
  val onReady: (TorrentTask) -> Unit,
  val onError: (RuntimeException) -> Unit,
) {
  val completed = AtomicBoolean(false)

  fun fail(error: RuntimeException) {
    if (completed.compareAndSet(false, true)) onError(error)
  }

  fun complete(task: TorrentTask) {
    if (completed.compareAndSet(false, true)) onReady(task)
  }
}
