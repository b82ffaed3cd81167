/*
 * Handles the Flutter reward-ad channel by keeping SDK startup state and the current ad and
 * session on one object that the callbacks read and write. Only one start runs at a time, guarded
 * by initializing, and its reply comes from InitializeCallback. A load made before startup wraps
 * its RewardAdLoader in EnsureInitializedResult, so loading follows a successful start. Showing
 * needs a ready ad whose session matches the caller's.
 */
package com.pririnex.cwkj.ads

import A1.l_2
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.bridge.BridgeTask
import app.bridge.DispatchTask
import app.bridge.RewardAdLoader
import com.lorradex.cb.v
import com.lorradex.mr.gi
import com.lorradex.qt.kv
import com.lorradex.vdd.tn
import com.pririnex.cwkj.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import k2.j_2
import kotlin.jvm.internal.Ref
import o1.C_2
import o1.D_2

/**
 * GroMore 激励视频广告对 Flutter 暴露的 MethodChannel 适配层。
 */
class GroMoreBridge(
    val activity: MainActivity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    @JvmField
    val channel = MethodChannel(messenger, "com.pririnex.cwkj/gromore")
    /**
     * Main-looper handler that InitializeCallback, ResultTask and emitEvent post to, so flag
     * changes and replies run on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once startup succeeds or C_2.a.ne() already reports ready; isReady answers with it.
     */
    @JvmField
    var initialized = false
    /**
     * True while a start is in flight; a second initialize then gets GROMORE_INITIALIZING rather
     * than starting again.
     */
    @JvmField
    var initializing = false
    /**
     * showRewardAd accepts only this ad together with a sessionId equal to rewardSession; release
     * clears both.
     */
    var rewardAd: kv? = null
    var rewardSession: String? = null
    var rewardShowing = false
    var rewardGranted = false

    /**
     * Answers at once when already ready or when the request is turned away, and otherwise leaves
     * the reply to InitializeCallback.
     */
    private fun initialize(result: MethodChannel.Result) {
        if (initialized || C_2.a.ne()) {
            initialized = true
            result.success(true)
            return
        }
        if (initializing) {
            result.error("GROMORE_INITIALIZING", "广告 SDK 正在初始化，请稍后再试", null)
            return
        }
        val appId = "YOUR_GROMORE_APP_ID".trim()
        if (appId.isEmpty()) {
            result.error("GROMORE_NOT_CONFIGURED", "没有配置 GroMore 应用 ID", null)
            return
        }
        initializing = true
        val applicationContext = activity.applicationContext
        val startTime = SystemClock.elapsedRealtime()
        val privacyController = PrivacyController()
        val initExtras = HashMap<String, Any>()
        initExtras["csj_b_st_ts"] = startTime
        val config = l_2(10).apply {
            b = appId
            d = privacyController
            c = initExtras
        }
        gi.yb(applicationContext)
        initExtras["csj_c_i_ts"] = SystemClock.elapsedRealtime()
        // 保存配置并初始化 SDK
        D_2.a = config
        val savedConfig = D_2.a
        // These checks throw IllegalArgumentException instead of replying, so the exception leaves
        // onMethodCall and result gets no answer.
        if (applicationContext == null) {
            throw IllegalArgumentException("Context is null, please check.")
        }
        if (savedConfig == null) {
            throw IllegalArgumentException("TTAdConfig is null, please check.")
        }
        j_2.F(applicationContext)
        if (!tn.yb()) {
            // live_init is applied only when tn.yb() is false and the extras hold a Map under that
            // key; any other value is ignored.
            val extras = savedConfig.c as HashMap<*, *>?
            if (extras != null) {
                val liveInit = extras["live_init"]
                if (liveInit is Map<*, *>) {
                    v.yb().yb(liveInit)
                }
            }
        }
        // 启动 SDK，结果通过 InitializeCallback 回调
        val callback = InitializeCallback(this, result)
        if (D_2.a == null) {
            throw IllegalArgumentException("TTAdConfig is null, please exec TTAdSdk.init before TTAdSdk.start.")
        }
        C_2.a.yb(j_2.y(), D_2.a, callback)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> initialize(result)
            "loadRewardAd" -> {
                // Missing or blank strings become empty after trim, so slotId "  " fails with
                // GROMORE_NOT_CONFIGURED, and a missing rewardAmount becomes 0.
                val slotId = call.argument<String>("slotId")?.trim().orEmpty()
                val userId = call.argument<String>("userId")?.trim().orEmpty()
                val sessionId = call.argument<String>("sessionId")?.trim().orEmpty()
                val rewardName = call.argument<String>("rewardName")?.trim().orEmpty()
                val rewardAmount = call.argument<Int>("rewardAmount") ?: 0
                if (slotId.isEmpty()) {
                    result.error("GROMORE_NOT_CONFIGURED", "没有拿到 GroMore 广告位 ID", null)
                    return
                }
                if (sessionId.isEmpty()) {
                    result.error("GROMORE_BAD_REQUEST", "广告会话为空", null)
                    return
                }
                val loader = RewardAdLoader(
                    bridge = this,
                    sessionId = sessionId,
                    slotId = slotId,
                    userId = userId,
                    rewardName = rewardName,
                    rewardAmount = rewardAmount,
                    result = result,
                )
                // SDK 未就绪时先初始化，成功后再加载
                if (!initialized && !C_2.a.ne()) {
                    // If startup fails, its error reaches the caller's result through the wrapper
                    // and the loader never runs.
                    initialize(EnsureInitializedResult(loader, result))
                    return
                }
                initialized = true
                loader.invoke()
            }

            "showRewardAd" -> {
                val sessionId = call.argument<String>("sessionId")?.trim().orEmpty()
                val ad = rewardAd
                // For example, with rewardSession "s1", a call with "s2", a blank id or a
                // not-ready ad all answer GROMORE_NOT_LOADED.
                if (ad == null || sessionId.isEmpty() || sessionId != rewardSession ||
                    ad.mediationManager?.isReady != true
                ) {
                    result.error("GROMORE_NOT_LOADED", "广告还没准备好，请重新加载", null)
                    return
                }
                // Both flags are reset before each show, so state from an earlier show does not
                // carry over.
                rewardShowing = false
                rewardGranted = false
                ad.setRewardAdInteractionListener(ShowRewardListener(sessionId, this))
                activity.runOnUiThread(
                    DispatchTask(0, ad, this, result)
                )
            }

            "release" -> {
                // initialized and rewardGranted are left as they are, so a later load skips
                // startup.
                rewardAd = null
                rewardSession = null
                rewardShowing = false
                result.success(true)
            }

            "isReady" -> result.success(initialized)
            else -> result.notImplemented()
        }
    }

    /** 广告已加载且可播放时，只回调一次成功。 */
    fun completeLoadIfReady(loaded: Ref.BooleanRef, result: MethodChannel.Result) {
        val ad = rewardAd
        // loaded is shared with LoadRewardCallback, so only the first reply goes out: a ready ad
        // answers true and a later onError just clears rewardAd; if the ad is not ready, nothing
        // is sent and the flag stays false.
        if (ad != null && !loaded.element) {
            val mediationManager = ad.mediationManager
            if (mediationManager != null && mediationManager.isReady) {
                loaded.element = true
                result.success(true)
            }
        }
    }

    fun emitEvent(
        type: String,
        sessionId: String,
        hasReward: Boolean = false,
        rewardAmount: Int = 0,
        message: String? = null,
    ) {
        // BridgeTask takes type, sessionId, hasReward, the bridge, rewardAmount and message in
        // that order and runs on the main looper.
        mainHandler.post(
            BridgeTask(type, sessionId, hasReward, this, rewardAmount, message)
        )
    }

    /**
     * Static entry points for callers outside Kotlin; the emitEvent form ignores defaultsMask and
     * never forwards a message, so BridgeTask gets null for it.
     */
    companion object {
        /** The load adapter's (com.lorradex.qkn.l_2) entry to completeLoadIfReady. */
        @JvmStatic
        fun replyIfReady(bridge: GroMoreBridge, loaded: Ref.BooleanRef, result: MethodChannel.Result) =
            bridge.completeLoadIfReady(loaded, result)

        /**
         * The show adapter's (com.lorradex.quu.yb) form of emitEvent. defaultsMask marks the
         * arguments the caller left at their defaults; it passes the default values for them.
         * The arguments go on by position, type first, the order BridgeTask takes them in.
         */
        @JvmStatic
        fun emitEvent(
            bridge: GroMoreBridge,
            type: String,
            sessionId: String,
            hasReward: Boolean,
            rewardAmount: Int,
            @Suppress("UNUSED_PARAMETER") defaultsMask: Int,
        ) = bridge.emitEvent(type, sessionId, hasReward, rewardAmount)
    }
}
