package com.pririnex.cwkj.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The device's network state for Dart: `{connected, unmetered}`, answered by `getState` and sent
 * on the event channel when monitoring starts and on every change until it stops.
 */
class DeviceStateBridge(
    messenger: BinaryMessenger,
    private val context: Context,
) {
    val methodChannel = MethodChannel(messenger, "com.pririnex.cwkj/device_state")
    val eventChannel = EventChannel(messenger, "com.pririnex.cwkj/device_state_events")
    private val mainHandler = Handler(Looper.getMainLooper())
    // Private, so that setEventSink below is the only setter.
    private var eventSink: EventChannel.EventSink? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var lastState: Map<String, Boolean>? = null

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getState" -> result.success(currentState())
            else -> result.notImplemented()
        }
    }

    /** Registers for changes once, however often it is called, and sends the state now. */
    fun startMonitoring() {
        val manager = connectivityManager()
        if (networkCallback == null && manager != null) {
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) =
                    send(state(manager.getNetworkCapabilities(network)))

                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
                    send(state(capabilities))

                override fun onLost(network: Network) = send(state(null))
            }
            // Callbacks arrive on the main thread, where the sink must be called.
            runCatching { manager.registerDefaultNetworkCallback(callback, mainHandler) }
                .onSuccess { networkCallback = callback }
        }
        lastState = null
        send(currentState())
    }

    fun stopMonitoring() {
        val callback = networkCallback ?: return
        networkCallback = null
        runCatching { connectivityManager()?.unregisterNetworkCallback(callback) }
    }

    private fun send(state: Map<String, Boolean>) {
        // Unchanged states (e.g. a signal-strength update) are not sent again.
        if (state == lastState) return
        val sink = eventSink ?: return
        lastState = state
        sink.success(state)
    }

    private fun currentState(): Map<String, Boolean> {
        val manager = connectivityManager()
        val network = runCatching { manager?.activeNetwork }.getOrNull()
        return state(network?.let { runCatching { manager?.getNetworkCapabilities(it) }.getOrNull() })
    }

    private fun state(capabilities: NetworkCapabilities?): Map<String, Boolean> = mapOf(
        "connected" to (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true),
        "unmetered" to (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true),
    )

    private fun connectivityManager(): ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
}
