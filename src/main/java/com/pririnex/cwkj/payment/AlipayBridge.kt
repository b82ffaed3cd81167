/*
 * Handles the `pay` method call from Flutter by running the payment SDK's `payV2` on a new named
 * thread. The `Result` from `onMethodCall` is carried into that thread and answered once, on the
 * UI thread through `activity.runOnUiThread`. The answer is either the map built by `mapRawResult`
 * or a `PLATFORM_FAILED` error. A blank `orderString` is rejected at once, and any other method
 * name gets `notImplemented`.
 */
package com.pririnex.cwkj.payment

import android.util.Log
import com.alipay.sdk.app.PayTask
import com.pririnex.cwkj.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * 支付宝支付 Bridge。
 *
 * 收到 `pay` 后把 `orderString` 交给子线程发起支付，结果切回主线程以
 * `{ success, resultCode, message }` 回传。
 */
class AlipayBridge(
    val activity: MainActivity,
    messenger: BinaryMessenger,
) : MethodCallHandler {

    /**
     * Created on the given messenger with CHANNEL_NAME, so the Dart side must use the same channel
     * name.
     */
    val channel = MethodChannel(messenger, CHANNEL_NAME)

    override fun onMethodCall(call: MethodCall, result: Result) =
        when (call.method) {
            "pay" -> {
                // A missing argument becomes an empty string and surrounding whitespace is
                // trimmed, so an all-space order string is rejected like an empty one.
                val orderString = call.argument<String>("orderString").orEmpty().trim()
                if (orderString.isEmpty()) {
                    result.error(INVALID_ARGUMENT, "orderString 不能为空", null)
                } else {
                    // The SDK call runs on its own thread named alipay-pay, and every reply is
                    // posted back to the UI thread where the Flutter result is answered.
                    Thread({
                        try {
                            val payTask = PayTask(activity)
                            val raw = payTask.payV2(orderString, true)
                            activity.runOnUiThread {
                                result.success(mapRawResult(raw))
                            }
                        } catch (throwable: Throwable) {
                            // Catching Throwable means errors as well as exceptions end in a
                            // reply, so the Dart call is not left pending; the exception message
                            // is used when present.
                            Log.e(TAG, "alipay pay failed", throwable)
                            activity.runOnUiThread {
                                result.error(
                                    "PLATFORM_FAILED",
                                    throwable.message ?: "支付宝支付失败",
                                    null,
                                )
                            }
                        }
                    }, "alipay-pay").start()
                }
            }
            else -> result.notImplemented()
        }

    /**
     * Success is true only for resultStatus 9000, and resultCode echoes the raw status, or an
     * empty string when it is absent. For example, {resultStatus=6001} gives success=false,
     * resultCode "6001" and the user-cancelled message.
     */
    private fun mapRawResult(raw: Map<String, String>): Map<String, Any?> {
        // resultStatus 为 9000 表示支付成功，其余状态码只转成提示文案透传。
        val resultStatus = raw["resultStatus"] ?: ""
        // A missing status falls into the "" branch, and an unlisted code such as 7000 goes to
        // else, which embeds the code in the message.
        val message = when (resultStatus) {
            "9000" -> raw["memo"]?.takeIf { it.isNotBlank() } ?: "支付成功"
            "8000", "6004" -> "支付结果确认中"
            "6001" -> "用户已取消"
            "6002", "4000" -> "网络或下单失败"
            "5000", "4001" -> "参数校验失败"
            "" -> "未获取到有效的支付结果"
            else -> "支付失败（状态码 $resultStatus）"
        }
        return hashMapOf(
            "success" to (resultStatus == "9000"),
            "resultCode" to resultStatus,
            "message" to message,
        )
    }

    companion object {
        private const val CHANNEL_NAME = "com.pririnex.cwkj/alipay"
        private const val TAG = "AlipayBridge"
        private const val INVALID_ARGUMENT = "INVALID_ARGUMENT"
    }
}
