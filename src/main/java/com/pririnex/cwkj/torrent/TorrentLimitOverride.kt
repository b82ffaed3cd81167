/*
 * Declares an empty singleton object with no members or state.
 */
package com.pririnex.cwkj.torrent

object TorrentLimitOverride
