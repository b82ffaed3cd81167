/*
 * Adapts LocalStreamServer.logChunkStats to the onChunk callback type that streamChunks accepts.
 */
package com.pririnex.cwkj.torrent

internal class RangeChunkLogger(private val receiver: LocalStreamServer) :
    (LocalStreamPump.ChunkStats) -> Unit {
    override fun invoke(stats: LocalStreamPump.ChunkStats) {
        receiver.logChunkStats(stats)
    }
}
