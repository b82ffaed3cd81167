package com.pririnex.cwkj.torrent

/** 下载引擎不可用时抛出的异常。 */
class TorrentEngineUnavailableException(message: String) : RuntimeException(message)
