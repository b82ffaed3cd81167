package com.pririnex.cwkj.torrent

/**
 * The file a stream token serves; streamChunks casts it to DownloadManager.HandleStreamSource.
 */
interface LocalStreamSource {
    val filePath: String
    val fileSize: Long
    val fileOffset: Long
    val pieceLength: Long
    fun hasPiece(pieceIndex: Int): Boolean
}
