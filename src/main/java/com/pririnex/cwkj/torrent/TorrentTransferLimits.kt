/*
 * Declares an internal singleton object that has no members.
 */
package com.pririnex.cwkj.torrent

internal object TorrentTransferLimits
