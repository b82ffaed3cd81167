/*
 * Declares TorrentEngineRegistry as a singleton object that has no members.
 */
package com.pririnex.cwkj.torrent

object TorrentEngineRegistry
