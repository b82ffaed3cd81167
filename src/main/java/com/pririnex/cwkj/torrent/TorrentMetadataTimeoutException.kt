package com.pririnex.cwkj.torrent

/**
 * 拉取种子元数据超时。
 */
internal class TorrentMetadataTimeoutException(message: String) : RuntimeException(message)
