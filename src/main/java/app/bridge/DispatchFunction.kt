/*
 * Applies one of several actions, chosen by kind, to the stored target and the single argument
 * passed to invoke. The actions format a bundle entry, post a torrent event to a bridge's main
 * handler, report task metadata through a callback, test a task's state, describe a torrent
 * handle, or print a collection element. Target and argument are cast per kind with no checks, so
 * a pair that does not match the kind fails with ClassCastException when invoked.
 */
package app.bridge

import events.BridgeListener
import dispatch.EventMessage
import dispatch.ResultCallback
import android.os.Bundle
import com.pririnex.cwkj.ads.ShowRewardListener
import com.pririnex.cwkj.torrent.TorrentBridge
import com.pririnex.cwkj.torrent.TorrentEngine
import com.pririnex.cwkj.torrent.TorrentSession
import com.pririnex.cwkj.torrent.TorrentTask
import com.pririnex.cwkj.torrent.shortHash
import org.libtorrent4j.Priority
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.SessionManager

/** Single-argument function that performs one of several actions, selected by [kind]. */
class DispatchFunction(
    val kind: Int,
    val target: Any?
) : Function1<Any?, Any?> {
    /**
     * Builds a kind-0 instance whose target is the bundle, so invoke reads keys from it.
     */
    constructor(callback: ShowRewardListener, bundle: Bundle) :
        this(0, bundle)

    override fun invoke(input: Any?): Any? {
        return when (kind) {
            0 -> {
                val bundle = target as Bundle
                val key = input as String
                // A failing lookup is caught, so the entry prints as null instead of throwing; key
                // "a" holding 5 yields "a=5".
                val value = runCatching { bundle.get(key) }
                "$key=${value.getOrNull()}"
            }
            1 -> {
                val engine = target as TorrentEngine
                val payload = input as Map<*, *>
                // With no listener attached, nothing is posted, yet Unit is still returned.
                engine.listener?.let { stream ->
                    val listener = stream as BridgeListener
                    val bridge = listener.owner as TorrentBridge
                    bridge.mainHandler.post(EventMessage(8, bridge, payload))
                }
                Unit
            }
            2 -> {
                val callback = target as ResultCallback
                val task = input as TorrentTask
                // The "magnet" entry comes from task.source, and "fileCount" is the size of the
                // same files list that is serialised under "files".
                callback.invoke(mapOf(
                    "taskId" to task.taskId,
                    "infoHash" to task.infoHash,
                    "name" to task.name,
                    "magnet" to task.source,
                    "totalSize" to task.totalBytes,
                    "fileCount" to task.files.size,
                    "pieceLength" to task.pieceLength,
                    "pieceCount" to task.pieceCount,
                    "files" to task.files.map { it.toMap() }
                ))
                Unit
            }
            3 -> {
                val session = target as TorrentSession
                val infoHash = input as String
                val manager = session.downloadManager
                val task = manager.torrentSession.getTask(infoHash)
                // True only for a known task with at least one selected index whose status is none
                // of completed, failed or deleted; an unknown hash gives false.
                task != null && task.selectedIndexes.isNotEmpty() &&
                    task.status != "completed" && task.status != "failed" && task.status != "deleted"
            }
            4 -> {
                val manager = target as SessionManager
                val task = input as TorrentTask
                val shortId = task.taskId
                val handle = manager.find(Sha1Hash.parseHex(task.infoHash))
                if (handle == null || !handle.isValid) {
                    "${shortHash(shortId)}:no-handle"
                } else {
                    val status = handle.status()
                    val priorities = handle.filePriorities()!!
                    // Counts files not set to IGNORE; priorities IGNORE, DEFAULT, DEFAULT give
                    // wanted=2/3.
                    val wantedCount = priorities.count { it != Priority.IGNORE }
                    "${shortHash(shortId)}:${status.state()}:peers=${status.numPeers()}/seeds=${status.numSeeds()}:rate=${status.downloadRate()}:done=${status.totalDone()}:wanted=$wantedCount/${priorities.size}"
                }
            }
            5 -> {
                // The identity check prints a collection that contains itself as a marker instead
                // of recursing into its own toString.
                if (input === target) "(this Collection)" else input.toString()
            }
            else -> (target as () -> Any?).invoke()
        }
    }
}
