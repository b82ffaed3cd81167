/*
 * Prepares one reward video ad request for the bridge's activity. It clears the reward state left
 * by any earlier ad and fills a slot configuration with fixed sizes and the caller's slot, user
 * and reward values. It then hands a LoadRewardCallback the bridge and the Flutter result to
 * answer.
 */
package app.bridge

import com.pririnex.cwkj.ads.GroMoreBridge
import com.pririnex.cwkj.ads.LoadRewardCallback
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import adsdk.LoadType
import adsdk.SdkEntry
import adsdk.SlotConfig
import mediation.MediationConfig

/** Resets the bridge's reward state and starts loading a reward video ad. */
class RewardAdLoader(
    val bridge: GroMoreBridge,
    val sessionId: String,
    val slotId: String,
    val userId: String,
    val rewardName: String,
    val rewardAmount: Int,
    val result: MethodChannel.Result
) : Function0<Unit> {
    override fun invoke() {
        // Runs before the load, so a stale ad or grant from an earlier session is not seen under
        // the new sessionId.
        bridge.rewardAd = null
        bridge.rewardSession = sessionId
        bridge.rewardShowing = false
        bridge.rewardGranted = false
        val slot = SlotConfig()
        slot.codeId = slotId
        slot.adCount = 1
        slot.supportDeepLink = true
        slot.supportRenderControl = false
        slot.imageWidth = 640
        slot.imageHeight = 320
        slot.expressWidth = 0.0f
        slot.expressHeight = 0.0f
        slot.mediaExtra = null
        slot.userId = userId
        slot.orientation = 1
        slot.autoPlay = true
        slot.adId = null
        slot.adLoadSeq = 0
        slot.creativeId = null
        slot.bidAdm = null
        slot.primeRit = null
        slot.extraInfo = null
        slot.nativeAdType = 0
        slot.ext = null
        slot.userData = null
        slot.loadType = LoadType.UNKNOWN
        slot.adTag = null
        slot.sceneType = 0
        val mediationConfig = MediationConfig()
        // The session id also travels in the mediation extra data under "gromoreExtra".
        mediationConfig.extraData = hashMapOf("gromoreExtra" to sessionId)
        mediationConfig.rewardName = rewardName
        mediationConfig.rewardAmount = rewardAmount
        mediationConfig.viewWidth = 80.0f
        mediationConfig.viewHeight = 80.0f
        slot.mediationConfig = mediationConfig
        // Each load gets its own fresh BooleanRef, initially false, passed to the callback along
        // with the bridge and result.
        SdkEntry.instance.adManager()
            .createAdNative(bridge.activity)
            .loadRewardVideoAd(slot, LoadRewardCallback(
                bridge,
                Ref.BooleanRef(),
                result
            ))
    }
}
