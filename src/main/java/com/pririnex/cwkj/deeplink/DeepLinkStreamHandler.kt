/*
 * Attaches the Flutter sink on listen and sends any queued link once, then detaches on cancel so
 * handleIntent goes back to holding links.
 */
package com.pririnex.cwkj.deeplink

import io.flutter.plugin.common.EventChannel

internal class DeepLinkStreamHandler(
    private val bridge: DeepLinkBridge,
) : EventChannel.StreamHandler {

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        bridge.eventSink = events
        val queued = bridge.queuedLink
        if (queued != null) {
            bridge.queuedLink = null
            events?.success(queued)
        }
    }

    override fun onCancel(arguments: Any?) {
        bridge.eventSink = null
    }

}
