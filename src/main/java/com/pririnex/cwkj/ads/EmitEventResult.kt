/*
 * Swallows a MethodChannel reply: success is ignored, and an error or a missing Dart handler is
 * only logged with the event type.
 */
package com.pririnex.cwkj.ads

import android.util.Log
import io.flutter.plugin.common.MethodChannel

internal class EmitEventResult(private val type: String) : MethodChannel.Result {
    override fun success(result: Any?) = Unit
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        Log.w(
            "GroMoreBridge",
            "emitEvent failed type=$type code=$errorCode message=$errorMessage",
        )
    }

    override fun notImplemented() {
        Log.w("GroMoreBridge", "emitEvent not implemented type=$type")
    }
}
