/*
 * Turns reward-video show callbacks, delivered as a SparseArray, into events sent through
 * GroMoreBridge.emitEvent for the listener's bridge and session. apply casts its argument and
 * passes it to dispatch, which reads a ValueSet and branches on the event code under key
 * -99999987. Both reward codes share the bridge's rewardGranted and rewardShowing flags, and the
 * close event reports rewardShowing, so a verified reward before close changes what close sends.
 */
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
    @JvmField val listener: RewardShowListener?,
) : Function<Any?, Any?> {

    /**
     * A non-null argument that is not a SparseArray throws ClassCastException here.
     */
    override fun apply(param: Any?): Any? = this.dispatch(param as SparseArray<Any>?)

    open fun dispatch(array: SparseArray<Any>?): Any? {
        if (listener == null) {
            return null
        }
        val vs: ValueSet = v.yb(array).ne()
        // 按事件码分发激励视频展示回调
        when (vs.intValue(-99999987)) {
            121101 -> {
                // Branches cast the listener to ShowRewardListener; any other RewardShowListener
                // type throws here.
                val cb = listener as ShowRewardListener
                GroMoreBridge.emitEvent(cb.bridge, "shown", cb.session, false, 0, 28)
            }
            // 无事件发出
            121102 -> null
            121103 -> run {
                val cb = listener as ShowRewardListener
                // Within dispatch, the flag is set to true only by the verified reward branches,
                // so a close after a verified reward reports true.
                GroMoreBridge.emitEvent(cb.bridge, "closed", cb.session, cb.bridge.rewardShowing, 0, 24)
            }
            // 无事件发出
            121104 -> null
            121105 -> run {
                val cb = listener as ShowRewardListener
                Log.w("GroMoreBridge", "onVideoError session=${cb.session}")
                GroMoreBridge.emitEvent(cb.bridge, "failed", cb.session, false, 0, 12)
            }
            // 121106 and 121107 share the rewardGranted flag, so when both arrive only the first
            // emits rewarded.
            121106 -> {
                val verified = vs.booleanValue(0)
                val rewardAmount = vs.intValue(1)
                vs.stringValue(2)
                vs.intValue(3)
                vs.stringValue(4)
                val cb = listener as ShowRewardListener
                // An unverified reward emits nothing and leaves both flags unchanged.
                if (verified) {
                    val bridge = cb.bridge
                    // This is set even when the reward was already granted, so every verified
                    // callback affects the later close event.
                    bridge.rewardShowing = true
                    // 奖励事件只发一次
                    if (!bridge.rewardGranted) {
                        bridge.rewardGranted = true
                        // The amount comes from slot 1: a verified callback with 10 there emits
                        // rewarded with amount 10.
                        GroMoreBridge.emitEvent(bridge, "rewarded", cb.session, false, rewardAmount, 20)
                    }
                }
            }
            121107 -> run {
                val verified = vs.booleanValue(0)
                val rewardAmount = vs.intValue(1)
                val info = vs.objectValue(2, Bundle::class.java)

                val cb = listener as ShowRewardListener
                info?.let { bundle ->
                    bundle.keySet().joinToString(prefix = "{", postfix = "}") { key ->
                        "{$key : ${bundle.get(key)}}"
                    }
                }
                if (verified) {
                    val bridge = cb.bridge
                    bridge.rewardShowing = true
                    // 奖励事件只发一次
                    if (!bridge.rewardGranted) {
                        bridge.rewardGranted = true
                        GroMoreBridge.emitEvent(bridge, "rewarded", cb.session, false, rewardAmount, 20)
                    }
                }
            }
            121108 -> run {
                val cb = listener as ShowRewardListener
                // Skipped is emitted with the same false and 0 arguments as shown.
                GroMoreBridge.emitEvent(cb.bridge, "skipped", cb.session, false, 0, 28)
            }
            else -> null
        }
        // Every handled code, and any unknown one through else, ends here with null.
        return null
    }
}
