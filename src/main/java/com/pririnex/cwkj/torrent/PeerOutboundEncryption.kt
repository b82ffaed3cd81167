package com.pririnex.cwkj.torrent

/** Outbound peer encryption policy; [value] is what Flutter's setPeerDiscovery sends. */
enum class PeerOutboundEncryption(val value: String) {
    FORCED("forced"),
    PLAINTEXT_FALLBACK("plaintext_fallback"),
}
