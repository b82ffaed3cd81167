/*
 * Declares TorrentEventListener as an interface with no methods to implement.
 */
package com.pririnex.cwkj.torrent

interface TorrentEventListener
