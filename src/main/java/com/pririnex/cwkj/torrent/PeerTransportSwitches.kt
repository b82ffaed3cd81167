/*
 * Holds transport switches with TCP on by default, and the two presets differ only in uTP.
 */
package com.pririnex.cwkj.torrent

internal data class PeerTransportSwitches(
  val utpEnabled: Boolean,
  val tcpEnabled: Boolean = true,
) {
  companion object {
    val withoutUtp = PeerTransportSwitches(utpEnabled = false)
    val withUtp = PeerTransportSwitches(utpEnabled = true)
  }
}
