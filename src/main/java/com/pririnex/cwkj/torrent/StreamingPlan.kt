package com.pririnex.cwkj.torrent

import org.libtorrent4j.Priority
import streaming.StreamingPolicySnapshot

internal class StreamingPlan(
  val priorities: Array<Priority>,
  val policy: StreamingPolicySnapshot,
)
