/*
 * Signals a missing task, with the task id appended to the message.
 */
package com.pririnex.cwkj.torrent

class TorrentTaskNotFoundException(
    taskId: String,
    message: String
) : RuntimeException("$message（任务：$taskId）")
