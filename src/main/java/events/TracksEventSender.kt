package events

import com.pririnex.cwkj.player.PlayerControllerRegistry

/**
 * One player's event callback: tags each event with [playerId] and hands it to the registry's
 * listener, read at call time so that clearing the listener silences every player.
 */
class TracksEventSender(
    val registry: PlayerControllerRegistry,
    val playerId: String,
) : (String, Any?) -> Unit {
    override fun invoke(type: String, payload: Any?) {
        registry.listener?.invoke(playerId, type, payload)
    }
}
