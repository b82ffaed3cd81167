package com.lorradex.qkn

import android.util.SparseArray
import com.lorradex.pwv.v
import com.lorradex.qt.kv
import com.lorradex.qt.o_2
import com.bykv.vk.openvk.api.proto.ValueSet
import com.pririnex.cwkj.ads.GroMoreBridge
import com.pririnex.cwkj.ads.LoadRewardCallback
import java.util.function.Function
import listeners.RewardLoadListener

@com.lorradex.zs.yb(yb = [0, 1, 1055, 67])
open class l_2(
    @JvmField val yb: RewardLoadListener?,
) : Function<Any?, Any?> {
    override fun apply(param: Any?): Any? = this.yb(param as SparseArray<Any>?)

    open fun yb(array: SparseArray<Any>?): Any? {
        // Without a listener every event is dropped; apply returns null in all cases.
        yb ?: return null
        val vs: ValueSet? = v.yb(array).ne()
        if (vs != null) {
            // Branches on the event code under key -99999987; a null ValueSet or an unlisted code
            // does nothing.
            when (vs.intValue(-99999987)) {
                // Each branch assumes the listener is a LoadRewardCallback, otherwise the cast
                // throws.
                124101 -> (yb as LoadRewardCallback).let { cb ->
                    val code = vs.intValue(0)
                    val msg = vs.stringValue(1)
                    cb.onError(code, msg)
                }
                124102 -> (yb as LoadRewardCallback).let { cb ->
                    val extra = kv(o_2.yb(vs.objectValue(0, Any::class.java)))
                    val res = cb.result
                    val mc = cb.loaded
                    val act = cb.bridge
                    // The ad is stored on the bridge before replyIfReady is called.
                    act.rewardAd = extra
                    GroMoreBridge.replyIfReady(act, mc, res)
                }
                124103 -> (yb as LoadRewardCallback).let { cb ->
                    val extra = kv(o_2.yb(vs.objectValue(0, Any::class.java)))
                    val act = cb.bridge
                    act.rewardAd = extra
                    val mc = cb.loaded
                    val res = cb.result
                    GroMoreBridge.replyIfReady(act, mc, res)
                }
                124104 -> (yb as LoadRewardCallback).let { cb ->
                    GroMoreBridge.replyIfReady(cb.bridge, cb.loaded, cb.result)
                }
            }
        }
        return null
    }
}
