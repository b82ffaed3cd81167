package com.pririnex.cwkj.update

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The app update channel. Nothing in the app names a method on it, so every call is answered
 * notImplemented.
 */
class AppUpdateBridge(
    val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    val channel = MethodChannel(messenger, "com.pririnex.cwkj/app_update")

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = result.notImplemented()
}
