/*
 * Receives the SDK start outcome and moves it onto the main thread: success clears initializing,
 * sets initialized and answers true, while failure goes to ResultTask.
 */
package com.pririnex.cwkj.ads

import app.bridge.ResultTask
import io.flutter.plugin.common.MethodChannel
import o1.B_2

internal class InitializeCallback(
    private val bridge: GroMoreBridge,
    private val result: MethodChannel.Result,
) : B_2 {
    override fun success() {
        bridge.mainHandler.post {
            bridge.initializing = false
            bridge.initialized = true
            result.success(true)
        }
    }

    /** ResultTask clears both flags and answers GROMORE_INIT_FAILED with the SDK's code. */
    override fun fail(code: Int, message: String?) {
        bridge.mainHandler.post(ResultTask(bridge, code, message, result))
    }
}
