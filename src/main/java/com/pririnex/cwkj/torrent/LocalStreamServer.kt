/*
 * Runs a local HTTP server whose accept loop hands each player connection to its own daemon
 * thread. Registered stream sources are looked up by token in a concurrent map. The companion
 * reads request headers with a line cap and writes a fixed response header block that closes the
 * connection. logChunkStats filters chunk reports so that only all-zero chunks and slow piece
 * waits reach the log.
 */
package com.pririnex.cwkj.torrent

import android.util.Log
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * 本机 HTTP/1.1 + Range 流式服务，供播放器读取下载中的文件。
 */
class LocalStreamServer {

    var serverSocket: ServerSocket? = null
    var thread: Thread? = null
    /** Stream token -> source registered by openLocalStream. */
    val sources = ConcurrentHashMap<String, LocalStreamSource>()

    /** Accept loop: one daemon thread per player connection until the socket is closed. */
    fun serve(socket: ServerSocket) {
        // Closing the server socket makes accept throw, which ends this loop.
        while (!socket.isClosed) {
            val client = try {
                socket.accept()
            } catch (e: IOException) {
                break
            }
            // Daemon threads do not keep the process alive after the server stops.
            Thread(LocalStreamConnection(this, client), "cwkj-local-stream-conn").apply { isDaemon = true }.start()
        }
    }

    fun logChunkStats(stats: LocalStreamPump.ChunkStats) {
        // Empty chunks are never logged.
        if (stats.bytes <= ZERO) return
        // A chunk made entirely of zero bytes is logged as a warning. Otherwise only waits of 500
        // ms or more are logged, at info level.
        if (stats.zeroBytes == stats.bytes) {
            Log.w(
                "LocalStream",
                "stream chunk ALL-ZERO piece=${stats.pieceIndex} offset=${stats.fileOffset} " +
                    "bytes=${stats.bytes} waitedMs=${stats.waitedMillis}",
            )
        } else if (stats.waitedMillis >= 500L) {
            Log.i(
                "LocalStream",
                "stream chunk waited piece=${stats.pieceIndex} offset=${stats.fileOffset} " +
                    "bytes=${stats.bytes} zero=${stats.zeroBytes} waitedMs=${stats.waitedMillis}",
            )
        }
    }

    companion object {
        const val ZERO = 0

        fun readHeaders(reader: BufferedReader): HashMap<String, String> {
            val map = HashMap<String, String>()
            var line: String?
            // 防恶意客户端：最多读 64 行
            var limit = 64
            // Stops at the blank line ending the headers, at end of stream, or after 64 lines.
            // Lines without a colon or with an empty name are skipped. Names are lowercased so
            // lookups ignore case, and a repeated header keeps its last value.
            while (limit-- > 0) {
                line = reader.readLine()
                if (line.isNullOrEmpty()) break
                val colon = line.indexOf(':')
                if (colon <= 0) continue
                val k = line.substring(0, colon).trim().lowercase()
                val v = line.substring(colon + 1).trim()
                map[k] = v
            }
            return map
        }

        fun writeResponseHeaders(
            out: BufferedOutputStream,
            status: Int,
            reason: String,
            contentLength: Long,
            contentRange: String?,
        ) {
            val sb = StringBuilder()
            sb.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
            sb.append("Content-Type: application/octet-stream\r\n")
            sb.append("Accept-Ranges: bytes\r\n")
            sb.append("Content-Length: ").append(contentLength).append("\r\n")
            if (contentRange != null) {
                sb.append("Content-Range: ").append(contentRange).append("\r\n")
            }
            // Every response declares Connection: close, so each connection serves a single
            // request.
            sb.append("Connection: close\r\n\r\n")
            out.write(sb.toString().toByteArray(Charsets.UTF_8))
            out.flush()
        }
    }
}
