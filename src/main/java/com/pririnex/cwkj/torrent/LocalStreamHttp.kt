/*
 * Parses the parts of a minimal HTTP request for the local stream: the request line, a
 * single-range Range header checked against a known file size, and a /stream/<hex token>/<name>
 * target. Each parser returns null or a sealed Range case instead of throwing, so callers branch
 * on the result. Absent means serve the whole file. Unsatisfiable means the requested start lies
 * past the end.
 */
package com.pririnex.cwkj.torrent

import java.net.URLDecoder
import java.security.SecureRandom

object LocalStreamHttp {

    @JvmField
    val secureRandom = SecureRandom()

    /**
     * Absent covers missing, malformed, multi-range and reversed specs, so all of these fall back
     * to a full response rather than an error.
     */
    sealed interface Range {
        data class Satisfiable(val start: Long, val endInclusive: Long) : Range
        data object Absent : Range
        data object Unsatisfiable : Range
    }

    fun parseRange(fileSize: Long, header: String?): Range {
        if (header == null || fileSize <= 0L) return Range.Absent
        val spec = header.trim()
        if (!spec.startsWith("bytes=", ignoreCase = true)) return Range.Absent
        val ranges = spec.substring(6).trim()
        if (ranges.isEmpty()) return Range.Absent
        if (ranges.indexOf(',') >= 0) return Range.Absent
        val dash = ranges.indexOf('-')
        if (dash < 0) return Range.Absent

        val a = ranges.substring(0, dash).trim()
        val b = ranges.substring(dash + 1).trim()
        if (a.isEmpty() && b.isEmpty()) return Range.Absent

        // Suffix form "bytes=-N": with fileSize 1000 and N 300 the range is 700..999, and an N
        // larger than the file is clamped to start 0.
        if (a.isEmpty()) {
            val suffixLen = b.toLongOrNull() ?: return Range.Absent
            if (suffixLen <= 0) return Range.Absent
            val start = (fileSize - suffixLen).coerceAtLeast(0L)
            return Range.Satisfiable(start, fileSize - 1)
        }
        val start = a.toLongOrNull() ?: return Range.Absent
        if (start < 0) return Range.Absent
        // A start at or past the end is the only case reported as Unsatisfiable, e.g.
        // "bytes=1000-" on a 1000-byte file.
        if (start >= fileSize) return Range.Unsatisfiable
        val end = if (b.isEmpty()) fileSize - 1 else {
            val e = b.toLongOrNull() ?: return Range.Absent
            if (e < start) return Range.Absent
            // An end beyond the file is clamped, so "bytes=0-5000" on a 1000-byte file gives
            // 0..999.
            e.coerceAtMost(fileSize - 1)
        }
        return Range.Satisfiable(start, end)
    }

    data class RequestLine(val method: String, val target: String)

    fun parseRequestLine(line: String): RequestLine? {
        /**
         * Splitting on single spaces means doubled spaces produce empty parts. At least three
         * parts (method, target, version) are required, and only GET and HEAD pass.
         */
        val parts = line.trim().split(' ')
        if (parts.size < 3) return null
        val method = parts[0].uppercase()
        if (method != "GET" && method != "HEAD") return null
        return RequestLine(method, parts[1])
    }

    data class StreamTarget(val token: String, val fileName: String)

    fun parseStreamTarget(target: String): StreamTarget? {
        val pathOnly = target.substringBefore('?').substringBefore('#')
        if (!pathOnly.startsWith("/stream/")) return null
        val rest = pathOnly.removePrefix("/stream/")
        if (rest.isEmpty()) return null
        val slash = rest.indexOf('/')
        val token = if (slash < 0) rest else rest.substring(0, slash)
        /**
         * The token must be non-empty hexadecimal of either case, otherwise the whole target is
         * rejected.
         */
        if (token.isEmpty() || token.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) {
            return null
        }
        val encodedName = if (slash < 0) "" else rest.substring(slash + 1)
        /**
         * A name that fails to decode is kept in its encoded form instead of rejecting the
         * request.
         */
        val fileName = if (encodedName.isEmpty()) "" else runCatching {
            URLDecoder.decode(encodedName, "UTF-8")
        }.getOrDefault(encodedName)
        return StreamTarget(token, fileName)
    }
}
