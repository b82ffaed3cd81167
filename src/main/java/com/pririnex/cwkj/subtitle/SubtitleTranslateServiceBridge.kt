/*
 * Answers every call on the subtitle translate channel with notImplemented; appContext is kept,
 * but nothing here reads it.
 */
package com.pririnex.cwkj.subtitle

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * MethodChannel `com.pririnex.cwkj/subtitle_translate_service`：原生端尚无任何方法，一律 notImplemented。
 */
class SubtitleTranslateServiceBridge(
    messenger: BinaryMessenger,
    val appContext: Context,
) : MethodChannel.MethodCallHandler {
    val channel = MethodChannel(messenger, "com.pririnex.cwkj/subtitle_translate_service")

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every method name, known or not, gets notImplemented, which Flutter reports to the Dart
        // caller as a MissingPluginException.
        result.notImplemented()
    }
}
