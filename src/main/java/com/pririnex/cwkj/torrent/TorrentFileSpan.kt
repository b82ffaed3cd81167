package com.pririnex.cwkj.torrent

/**
 * 文件在整体 torrent 数据流中的字节范围：[offsetBytes, offsetBytes + sizeBytes)。
 * selected 标记该文件是否在选择下载范围内。
 */
data class TorrentFileSpan(
  val index: Int,
  val offsetBytes: Long,
  val sizeBytes: Long,
  val selected: Boolean,
)
