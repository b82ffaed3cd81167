/*
 * Supplies tracker URLs for new downloads by merging the torrent's own list, a replaceable extra
 * list and a fixed default list. addTrackers first combines extras and defaults through
 * mergeTrackers. It then merges that result after the params' existing trackers, so existing
 * entries come first and each repeat keeps its first position.
 */
package com.pririnex.cwkj.torrent

import org.libtorrent4j.AddTorrentParams

/**
 * tracker 清单管理：合并已有、额外和内置默认列表。
 */
object TorrentTrackers {
    /**
     * Being volatile, a list assigned on one thread is seen by the next addTrackers call on any
     * thread; to change it, assign a whole new list.
     */
    @Volatile
    var extraTrackers: List<String> = emptyList()

    internal val DEFAULT_TRACKERS: List<String> = listOf(
        "udp://tracker.opentrackr.org:1337/announce",
        "udp://open.stealth.si:80/announce",
        "udp://open.demonii.com:1337/announce",
        "udp://explodie.org:6969/announce",
        "udp://tracker.qu.ax:6969/announce",
        "udp://tracker.bittor.pw:1337/announce",
        "udp://retracker01-msk-virt.corbina.net:80/announce",
        "udp://tracker.uw0.xyz:6969/announce",
        "udp://tracker.cyberia.is:6969/announce",
        "udp://tracker.auctor.tv:6969/announce",
        "udp://tracker.ducks.party:1984/announce",
        "udp://tracker4.itzmx.com:2710/announce",
        "udp://leet-tracker.moe:1337/announce",
        "udp://chihaya.toss.li:9696/announce",
        "udp://tracker.torrent.eu.org:451/announce",
        "udp://exodus.desync.com:6969/announce",
        "udp://tracker.dler.org:6969/announce",
        "udp://tracker-udp.gbitt.info:80/announce",
        "udp://tracker2.dler.org:80/announce",
        "udp://tracker.gmi.gd:6969/announce",
        "udp://tracker.filemail.com:6969/announce",
        "udp://tracker.fnix.net:6969/announce",
        "udp://tracker.theoks.net:6969/announce",
        "https://tracker.qingwapt.org:443/announce",
        "https://tracker.foreverpirates.co:443/announce",
        "https://tracker.pmman.tech:443/announce",
        "https://tracker.7471.top:443/announce",
        "http://tracker.renfei.net:8080/announce",
        "http://tracker.dler.org:6969/announce",
        "http://t.nyaatracker.com:80/announce",
        "https://tracker.zhuqiy.com:443/announce",
    )

    /**
     * 把额外和内置的 tracker 合并进下载参数。
     */
    fun addTrackers(params: AddTorrentParams) {
        val mergedSource = if (extraTrackers.isEmpty()) DEFAULT_TRACKERS
        else mergeTrackers(extraTrackers, DEFAULT_TRACKERS)
        // Both branches include the defaults, so this return happens only if the defaults
        // themselves are empty.
        if (mergedSource.isEmpty()) return
        val mergedTrackers = mergeTrackers(params.trackers, mergedSource)
        if (mergedTrackers.isNotEmpty()) {
            // The params list is replaced only when the merge produced something, so an all-blank
            // result leaves the original untouched.
            params.trackers = mergedTrackers
        }
    }

    /** 合并 tracker 列表，去掉空白项并去重。 */
    fun mergeTrackers(existing: List<String>, extra: List<String>): List<String> {
        // LinkedHashSet keeps first-seen order and drops repeats, with existing entries added
        // before extra ones. Each entry is trimmed and blank ones are skipped, so " a " and "a"
        // merge into one "a".
        return LinkedHashSet<String>().apply {
            existing.forEach { addAll(it.trim().takeIf { s -> s.isNotEmpty() }?.let { s -> listOf(s) }.orEmpty()) }
            extra.forEach { addAll(it.trim().takeIf { s -> s.isNotEmpty() }?.let { s -> listOf(s) }.orEmpty()) }
        }.toList()
    }

}
