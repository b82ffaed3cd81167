package com.pririnex.cwkj.ads

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import o1.z_2

class LoadRewardCallback(
    private val bridge: GroMoreBridge,
    private val loaded: Ref.BooleanRef,
    private val result: MethodChannel.Result,
) : z_2 {
    /**
     * A failure clears the ad. result is answered only if completeLoadIfReady has not answered it
     * already, and the SDK code goes in the error details.
     */
    override fun a(code: Int, message: String?) {
        bridge.rewardAd = null
        if (!loaded.element) {
            loaded.element = true
            result.error("GROMORE_LOAD_FAILED", message ?: "广告加载失败", code)
        }
    }
}
