/*
 * Filters incoming intents down to supported invite links and delivers them to Flutter. A link
 * goes straight to the event sink while Dart listens. Otherwise the first link is kept as
 * pendingLink for initialLink, and any later ones are kept in queuedLink for DeepLinkStreamHandler
 * to send when a listener attaches.
 */
package com.pririnex.cwkj.deeplink

import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class DeepLinkBridge(messenger: BinaryMessenger) {
    val methodChannel = MethodChannel(messenger, "com.pririnex.cwkj/deep_link")
    val eventChannel = EventChannel(messenger, "com.pririnex.cwkj/deep_link_events")
    var eventSink: EventChannel.EventSink? = null
    var pendingLink: String? = null
    var queuedLink: String? = null

    /** The link held for the cold start; it stays held, and DeepLinkStreamHandler leaves it alone. */
    fun initialLink(): String? = pendingLink

    fun handleIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        val scheme = uri.scheme ?: return
        val supported = when {
            scheme.equals("cwkj", ignoreCase = true) ->
                uri.host.equals("invite", ignoreCase = true)

            scheme.equals("https", ignoreCase = true) -> {
                uri.host.equals("links.example", ignoreCase = true) &&
                        uri.pathSegments.size == 2 &&
                        uri.pathSegments.first() == "i"
            }

            else -> false
        }
        if (!supported) return
        val link = uri.toString()
        val sink = eventSink
        if (sink != null) {
            sink.success(link)
            return
        }
        // With three links before any listener, the first stays in pendingLink, and the third
        // overwrites the second in queuedLink.
        if (pendingLink == null) {
            pendingLink = link
            return
        }
        queuedLink = link
    }

    companion object
}
