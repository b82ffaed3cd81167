package com.pririnex.cwkj.torrent

/**
 * Marker type; streamChunks casts it to DownloadManager.HandleStreamSource.
 */
interface LocalStreamSource
