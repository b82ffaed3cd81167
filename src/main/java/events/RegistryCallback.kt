package events

/** Receives every player event: the player it came from, its type ("state", "tracks", "error") and its payload. */
typealias RegistryCallback = (playerId: String, type: String, payload: Any?) -> Unit
