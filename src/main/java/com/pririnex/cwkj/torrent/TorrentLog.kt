package com.pririnex.cwkj.torrent

/** 日志用的哈希短串：取前 8 个字符。 */
internal fun shortHash(infoHash: String): String = if (infoHash.length > 8) infoHash.substring(0, 8) else infoHash
