/*
 * Answers Flutter method calls on the background_run channel about battery optimisation. One call
 * reports whether the app is exempt. The other opens the first system settings screen that can be
 * launched, falling back from the exemption request dialog to the optimisation list and then to
 * the app's detail page.
 */
package com.pririnex.cwkj.power

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.pririnex.cwkj.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BackgroundRunBridge(
    private val activity: MainActivity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    val channel = MethodChannel(messenger, "com.pririnex.cwkj/background_run")

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // A null from isIgnoringBatteryOptimizations reaches Dart as null, meaning the state could
        // not be read. Unknown methods get notImplemented.
        when (call.method) {
            "isIgnoringBatteryOptimizations" -> result.success(isIgnoringBatteryOptimizations())
            "openBatteryOptimizationSettings" -> {
                if (openBatteryOptimizationSettings()) {
                    result.success(true)
                } else {
                    result.error(
                        "SETTINGS_UNAVAILABLE",
                        "打不开系统的后台运行设置页",
                        null,
                    )
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns null, not false, when the power service is missing or the query throws.
     */
    private fun isIgnoringBatteryOptimizations(): Boolean? {
        val powerManager =
            activity.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return null
        return runCatching {
            powerManager.isIgnoringBatteryOptimizations(activity.packageName)
        }.getOrNull()
    }

    private fun openBatteryOptimizationSettings(): Boolean {
        val packageUri = Uri.parse("package:${activity.packageName}")
        val candidates =
            buildList {
                // 1. 系统自带的免电池优化请求弹窗（已免优化时跳过）。
                if (isIgnoringBatteryOptimizations() != true) {
                    add(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(packageUri),
                    )
                }
                // 2. 系统电池优化列表（用户在此把本应用改「不优化」）。
                add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                // 3. 本应用的应用详情设置页。
                add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(packageUri))
            }
        for (intent in candidates) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // 依次尝试，第一个能打开的页面即算成功。
            val launched = runCatching { activity.startActivity(intent); true }.getOrDefault(false)
            if (launched) return true
        }
        return false
    }
}
