/*
 * Holds one torrent file entry and converts it to a map. The extension is the text after the last
 * dot: "a.tar.gz" gives "gz", and "README" gives "".
 */
package com.pririnex.cwkj.torrent

/** 文件条目。 */
data class TorrentFile(
  val index: Int,
  val path: String,
  val name: String,
  val sizeBytes: Long,
  val priority: Int,
  val offsetBytes: Long,
) {
  fun toMap(): Map<String, Any?> =
    buildMap {
      put("fileIndex", index)
      put("fileOffset", offsetBytes)
      put("path", path)
      put("name", name)
      put("size", sizeBytes)
      put("extension", name.substringAfterLast('.', ""))
      put("priority", priority)
    }
}
