package com.lorradex.quu

import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import com.lorradex.pwv.v
import com.bykv.vk.openvk.api.proto.ValueSet
import com.pririnex.cwkj.ads.GroMoreBridge
import com.pririnex.cwkj.ads.ShowRewardListener
import java.util.function.Function
import listeners.RewardShowListener

@com.lorradex.zs.yb(yb = [0, 1, 796, 39])
open class yb(
    @JvmField val yb: RewardShowListener?,
) : Function<Any?, Any?> {

    override fun apply(param: Any?): Any? = this.yb(param as SparseArray<Any>?)

    open fun yb(array: SparseArray<Any>?): Any? {
        // With no listener, events are ignored and null is returned.
        if (yb == null) {
            return null
        }
        val vs: ValueSet = v.yb(array).ne()
        // 按事件码分发激励视频展示回调
        when (vs.intValue(-99999987)) {
            121101 -> {
                // Branches cast the listener to ShowRewardListener; any other RewardShowListener
                // type throws here.
                val cb = yb as ShowRewardListener
                val session1 = cb.session
                val bridge1 = cb.bridge
                GroMoreBridge.emitEvent(bridge1, "shown", session1, false, 0, 28)
            }
            // 无事件发出
            121102 -> null
            121103 -> run {
                val cb0 = yb as ShowRewardListener
                val session2 = cb0.session
                val bridge2 = cb0.bridge
                // Passes rewardShowing, which 121106 and 121107 set to true once a verified reward
                // arrives.
                GroMoreBridge.emitEvent(bridge2, "closed", session2, bridge2.rewardShowing, 0, 24)
            }
            // 无事件发出
            121104 -> null
            121105 -> run {
                val cb1 = yb as ShowRewardListener
                // The failure is logged with its session before failed is emitted.
                Log.w("GroMoreBridge", "onVideoError session=${cb1.session}")
                val session3 = cb1.session
                val bridge3 = cb1.bridge
                GroMoreBridge.emitEvent(bridge3, "failed", session3, false, 0, 12)
            }
            // 121106 and 121107 share the rewardGranted flag, so when both arrive only the first
            // emits rewarded.
            121106 -> {
                val verified = vs.booleanValue(0)
                val verify1 = vs.intValue(1)
                vs.stringValue(2)
                vs.intValue(3)
                vs.stringValue(4)
                val cb3 = yb as ShowRewardListener
                val session5 = cb3.session
                // An unverified reward emits nothing and leaves rewardShowing unchanged.
                if (verified) {
                    val bridge5 = cb3.bridge
                    bridge5.rewardShowing = true
                    // 奖励事件只发一次
                    if (!bridge5.rewardGranted) {
                        bridge5.rewardGranted = true
                        // The int at index 1 of the ValueSet is forwarded with the event.
                        GroMoreBridge.emitEvent(bridge5, "rewarded", session5, false, verify1, 20)
                    }
                }
            }
            121107 -> run {
                val verified = vs.booleanValue(0)
                val verify2 = vs.intValue(1)
                val info = vs.objectValue(2, Bundle::class.java)

                val cb2 = yb as ShowRewardListener
                info?.let { bundle ->
                    bundle.keySet().joinToString(prefix = "{", postfix = "}") { key ->
                        "{$key : ${bundle.get(key)}}"
                    }
                }
                val session4 = cb2.session
                if (verified) {
                    val bridge4 = cb2.bridge
                    bridge4.rewardShowing = true
                    // 奖励事件只发一次
                    if (!bridge4.rewardGranted) {
                        bridge4.rewardGranted = true
                        GroMoreBridge.emitEvent(bridge4, "rewarded", session4, false, verify2, 20)
                    }
                }
            }
            121108 -> run {
                val cb = yb as ShowRewardListener
                val session = cb.session
                val bridge = cb.bridge
                GroMoreBridge.emitEvent(bridge, "skipped", session, false, 0, 28)
            }
            else -> null
        }
        return null
    }
}
