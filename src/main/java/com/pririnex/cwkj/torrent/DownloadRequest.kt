package com.pririnex.cwkj.torrent

/** 创建下载任务请求 */
data class DownloadRequest(
    val magnet: String,
    val downloadPath: String,
    val selectedFileIndexes: List<Int> = emptyList(),
    val sequential: Boolean = false,
)
