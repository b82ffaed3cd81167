/*
 * Turns reward-load callbacks, delivered as a SparseArray, into calls on the LoadRewardCallback
 * behind the listener. apply casts its argument and passes it to dispatch, which reads a ValueSet
 * and branches on the event code under key -99999987. Code 124101 reports an error, 124102 and
 * 124103 store the ad object on the bridge and then call GroMoreBridge.replyIfReady, and 124104
 * calls replyIfReady alone.
 */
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
    @JvmField val listener: RewardLoadListener?,
) : Function<Any?, Any?> {
    override fun apply(param: Any?): Any? = this.dispatch(param as SparseArray<Any>?)

    open fun dispatch(array: SparseArray<Any>?): Any? {
        // Without a listener, nothing is read and null is returned.
        listener ?: return null
        val vs: ValueSet? = v.yb(array).ne()
        // A null ValueSet or an unmatched code does nothing and falls through to return null.
        if (vs != null) {
            when (vs.intValue(-99999987)) {
                // Each branch casts the listener, so a listener of another type throws
                // ClassCastException.
                124101 -> (listener as LoadRewardCallback).let { cb ->
                    cb.onError(vs.intValue(0), vs.stringValue(1))
                }
                124102 -> (listener as LoadRewardCallback).let { cb ->
                    // The ad is stored on the bridge before replyIfReady is called.
                    cb.bridge.rewardAd = kv(o_2.yb(vs.objectValue(0, Any::class.java)))
                    GroMoreBridge.replyIfReady(cb.bridge, cb.loaded, cb.result)
                }
                124103 -> (listener as LoadRewardCallback).let { cb ->
                    cb.bridge.rewardAd = kv(o_2.yb(vs.objectValue(0, Any::class.java)))
                    GroMoreBridge.replyIfReady(cb.bridge, cb.loaded, cb.result)
                }
                124104 -> (listener as LoadRewardCallback).let { cb ->
                    GroMoreBridge.replyIfReady(cb.bridge, cb.loaded, cb.result)
                }
            }
        }
        return null
    }
}
