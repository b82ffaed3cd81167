/*
 * Pairs a first and a last index as one value with structural equality.
 */
package com.pririnex.cwkj.torrent

internal data class PieceSpan(
  val first: Int,
  val last: Int,
)
