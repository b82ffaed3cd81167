/*
 * Hands each Throwable, with the bridge, result and call it was built with, to a DispatchTask
 * posted on the bridge's main handler.
 */
package app.torrent

import app.bridge.DispatchTask
import com.pririnex.cwkj.torrent.TorrentBridge
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TorrentErrorCallback(
    @JvmField val bridge: TorrentBridge,
    @JvmField val result: MethodChannel.Result,
    @JvmField val call: MethodCall,
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        bridge.mainHandler.post(DispatchTask(bridge, result, e, call))
    }
}
