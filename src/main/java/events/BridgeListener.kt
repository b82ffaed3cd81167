package events

import com.pririnex.cwkj.torrent.TorrentEventListener

/** Marks the bridge (owner) that receives the engine's task events. */
class BridgeListener(val owner: Any?) : TorrentEventListener
