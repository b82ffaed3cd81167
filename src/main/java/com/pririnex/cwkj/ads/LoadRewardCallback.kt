/*
 * On a load error it drops the stored ad and, unless loaded was already set, answers
 * GROMORE_LOAD_FAILED once, with the SDK code as details.
 */
package com.pririnex.cwkj.ads

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import o1.z_2

class LoadRewardCallback(
    val bridge: GroMoreBridge,
    val loaded: Ref.BooleanRef,
    val result: MethodChannel.Result,
) : z_2 {
    override fun onError(code: Int, message: String?) {
        bridge.rewardAd = null
        if (!loaded.element) {
            loaded.element = true
            result.error("GROMORE_LOAD_FAILED", message ?: "广告加载失败", code)
        }
    }
}
