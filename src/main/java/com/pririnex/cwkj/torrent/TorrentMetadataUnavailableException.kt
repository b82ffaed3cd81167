package com.pririnex.cwkj.torrent

/**
 * 种子元数据不可用。
 */
internal class TorrentMetadataUnavailableException(
    taskId: String,
    reason: String,
) : RuntimeException(reason + "（任务：${taskId}）")
