/*
 * Sits between initialize and the caller's result: a successful start runs the waiting
 * RewardAdLoader instead of replying, while errors and notImplemented pass straight through.
 */
package com.pririnex.cwkj.ads

import app.bridge.RewardAdLoader
import io.flutter.plugin.common.MethodChannel

internal class EnsureInitializedResult(
    private val loader: RewardAdLoader,
    private val result: MethodChannel.Result,
) : MethodChannel.Result {
    override fun success(value: Any?) {
        loader.invoke()
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        result.error(errorCode, errorMessage, errorDetails)
    }

    override fun notImplemented() {
        result.notImplemented()
    }
}
