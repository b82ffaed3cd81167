/*
 * Serves one player connection with a minimal HTTP exchange. run closes the socket once handle
 * finishes, and it logs rather than rethrows when the peer drops or I/O fails. handle reads the
 * request line and headers as ISO-8859-1, checks the request line and the stream target, and looks
 * the token up in the server's sources map. It then passes the request to serveLocalStream, which
 * sends a 200, 206 or 416 response depending on the Range header. Every error response carries
 * length 0 and is flushed before returning, and only GET gets a body, so HEAD receives headers
 * alone.
 */
package com.pririnex.cwkj.torrent

import android.util.Log
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Socket
import java.net.SocketException

/** 单个播放器连接的处理。 */
internal class LocalStreamConnection(
    private val server: LocalStreamServer,
    private val socket: Socket,
) : Runnable {

    override fun run() {
        try {
            // socket.use closes the socket on every exit, including the early returns inside
            // handle and any thrown exception.
            socket.use { connection ->
                handle(connection)
            }
        } catch (error: SocketException) {
            // 对端提前关闭连接时只记日志。
            Log.i("LocalStream", "local stream connection closed by peer")
        } catch (error: IOException) {
            // SocketException is a subclass of IOException, so its catch must stay above this one
            // or it would never be reached.
            Log.i("LocalStream", "local stream connection ended: ${error.message}")
        }
    }

    private fun handle(connection: Socket) {
        // The 10 second read timeout stops a silent client from holding this thread; when it
        // expires, the timeout exception is an IOException and is logged by run.
        connection.soTimeout = 10000
        // ISO-8859-1 maps each byte to exactly one char, so the request line and headers are read
        // without decoding failures.
        val input = BufferedReader(InputStreamReader(connection.getInputStream(), Charsets.ISO_8859_1))
        // A client that closes before sending a line gives null and gets no response at all.
        val requestLine = input.readLine() ?: return
        val headers = LocalStreamServer.readHeaders(input)
        val parsed = LocalStreamHttp.parseRequestLine(requestLine)
        if (parsed == null) {
            val output = BufferedOutputStream(connection.getOutputStream())
            LocalStreamServer.writeResponseHeaders(output, 400, "Bad Request", 0L, null)
            output.flush()
            return
        }
        val method = parsed.method
        val target = LocalStreamHttp.parseStreamTarget(parsed.target)
        if (target == null) {
            val output = BufferedOutputStream(connection.getOutputStream())
            LocalStreamServer.writeResponseHeaders(output, 404, "Not Found", 0L, null)
            output.flush()
            return
        }
        // An unknown token, an invalid handle and a file size of zero or less all get the same 404
        // as an unparsable target.
        val source = server.sources[target.token] as DownloadManager.HandleStreamSource?
        if (source == null || !source.handle.isValid || source.fileSize <= 0L) {
            val output = BufferedOutputStream(connection.getOutputStream())
            LocalStreamServer.writeResponseHeaders(output, 404, "Not Found", 0L, null)
            output.flush()
            return
        }

        Log.i(
            "LocalStream",
            "local stream request: method=$method file=${target.fileName} range=${headers["range"] ?: "none"}"
        )

        // 按 Range 请求返回整个文件或其中一段。
        serveLocalStream(connection, method, source.fileSize, headers, source)
    }

    private fun serveLocalStream(
        socket: Socket,
        method: String,
        fileSize: Long,
        headers: Map<String, String>,
        source: DownloadManager.HandleStreamSource,
    ) {
        val output = BufferedOutputStream(socket.getOutputStream())
        when (val range = LocalStreamHttp.parseRange(fileSize, headers["range"])) {
            is LocalStreamHttp.Range.Absent -> {
                LocalStreamServer.writeResponseHeaders(output, 200, "OK", fileSize, null)
                if (method == "GET") stream(output, source, 0L, fileSize - 1L)
                output.flush()
            }
            is LocalStreamHttp.Range.Satisfiable -> {
                LocalStreamServer.writeResponseHeaders(
                    output,
                    206,
                    "Partial Content",
                    range.endInclusive - range.start + 1L,
                    "bytes ${range.start}-${range.endInclusive}/$fileSize"
                )
                if (method == "GET") stream(output, source, range.start, range.endInclusive)
                output.flush()
            }
            is LocalStreamHttp.Range.Unsatisfiable -> {
                LocalStreamServer.writeResponseHeaders(output, 416, "Range Not Satisfiable", 0L, "bytes */$fileSize")
                output.flush()
            }
        }
    }

    private fun stream(
        output: BufferedOutputStream,
        source: DownloadManager.HandleStreamSource,
        start: Long,
        endInclusive: Long
    ) {
        // The pump receives inclusive absolute byte offsets, and each chunk it writes is reported
        // to the server's logChunkStats.
        LocalStreamPump.streamChunks(
            output = output,
            source = source,
            startAbs = start,
            endAbs = endInclusive,
            onChunk = server::logChunkStats
        )
    }
}
