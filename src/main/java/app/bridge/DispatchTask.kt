/*
 * Runs one of several deferred actions chosen by kind, reading its three fields as different types
 * for each kind. The actions show a reward ad, run an Alipay payment, answer a player method call,
 * probe embedded subtitles, reply with a torrent error, shut down a torrent session, or pass the
 * fields to static members of media3 classes. Actions tied to a MethodChannel.Result answer it
 * with success or a coded error. The payment and subtitle actions hand their replies to the UI
 * thread or a main handler instead of answering directly.
 */
package app.bridge

import concurrent.FutureTransform
import concurrent.InputFuture
import concurrent.OutputFuture
import reply.MapResult
import reply.ThrowableResult
import android.media.AudioTrack
import android.os.Handler
import android.util.Log
import androidx.media3.common.Format
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.KeyRequestInfo
import com.alipay.sdk.app.PayTask
import com.adprovider.reward.WrappedValue
import com.pririnex.cwkj.ads.GroMoreBridge
import com.pririnex.cwkj.payment.AlipayBridge
import com.pririnex.cwkj.player.PlayerBridge
import com.pririnex.cwkj.player.PlayerUnavailableException
import com.pririnex.cwkj.player.PlayerUnsupportedException
import com.pririnex.cwkj.subtitle.EmbeddedSubtitleProbe
import com.pririnex.cwkj.subtitle.SubtitleBridge
import com.pririnex.cwkj.torrent.TorrentBridge
import com.pririnex.cwkj.torrent.TorrentSession
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.libtorrent4j.SessionManager

/** Runnable that performs one of several deferred actions, selected by [kind]. */
class DispatchTask(
    val kind: Int,
    val target: Any?,
    val payload: Any?,
    val input: Any?
) : Runnable {
    /**
     * Kind 4: the error becomes target, the call becomes payload and the result becomes input,
     * matching how run reads them.
     */
    constructor(bridge: TorrentBridge, result: MethodChannel.Result, error: Throwable, call: MethodCall) :
        this(4, error, call, result)

    /**
     * Kind 2: the player bridge is target, the call is payload and the result is input.
     */
    constructor(result: MethodChannel.Result, bridge: PlayerBridge, call: MethodCall) :
        this(2, bridge, call, result)

    override fun run() {
        // Any kind outside 0 to 10, negative ones included, falls to the last branch.
        when (kind) {
            0 -> {
                val rewardAd = target as WrappedValue
                val bridge = payload as GroMoreBridge
                val result = input as MethodChannel.Result
                try {
                    rewardAd.showRewardVideoAd(bridge.activity)
                    // success(true) is sent only if showing returns without throwing; otherwise
                    // GROMORE_SHOW_FAILED is sent with the error message, or a fixed fallback text
                    // when the message is null.
                    result.success(true)
                } catch (error: Throwable) {
                    result.error("GROMORE_SHOW_FAILED", error.message ?: "广告展示失败", null)
                }
            }
            1 -> {
                val bridge = target as AlipayBridge
                val activity = bridge.activity
                val orderInfo = payload as String
                val result = input as MethodChannel.Result
                try {
                    // payV2 runs on whichever thread executes this task. Both the outcome and any
                    // error pass through runOnUiThread, so the result is always answered on the UI
                    // thread. Keys missing from payResult are sent as null.
                    val payResult = PayTask(activity).payV2(orderInfo, true)
                    activity.runOnUiThread(MapResult(result, mapOf(
                        "resultStatus" to payResult["resultStatus"],
                        "result" to payResult["result"],
                        "memo" to payResult["memo"]
                    ), 0))
                } catch (error: Throwable) {
                    activity.runOnUiThread(ThrowableResult(result, error, 0))
                }
            }
            2 -> {
                val result = input as MethodChannel.Result
                val bridge = target as PlayerBridge
                val call = payload as MethodCall
                try {
                    result.success(bridge.handleMethodCall(call))
                } catch (error: Throwable) {
                    // Checks run top to bottom and the first match wins; an IllegalStateException,
                    // for example, reaches else and becomes PLAYER_FAILED.
                    val code = when (error) {
                        is PlayerUnsupportedException -> "PLAYER_UNSUPPORTED"
                        is PlayerUnavailableException -> "PLAYER_FAILED"
                        is IllegalArgumentException -> "INVALID_ARGUMENT"
                        is UnsupportedOperationException -> "NOT_IMPLEMENTED"
                        else -> "PLAYER_FAILED"
                    }
                    // The error details carry the method name and the player channel name, which
                    // identify the call that failed.
                    result.error(
                        code,
                        error.message,
                        mapOf("method" to call.method, "channel" to "com.pririnex.cwkj/player")
                    )
                }
            }
            3 -> {
                val bridge = target as SubtitleBridge
                val mainHandler = bridge.mainHandler
                val path = payload as String
                val result = input as MethodChannel.Result
                try {
                    // The probe runs on the current thread; only its outcome is posted to the main
                    // handler, on success and on failure.
                    mainHandler.post(MapResult(result, EmbeddedSubtitleProbe.probeSubtitleTracks(path), 1))
                } catch (error: Throwable) {
                    // Only the exception's class name is logged, not its message.
                    Log.w("CwkjSubtitle", "embedded subtitle probe failed: ${error.javaClass.simpleName}")
                    mainHandler.post(ThrowableResult(result, error, 1))
                }
            }
            4 -> {
                val result = input as MethodChannel.Result
                // Delegates the reply to TorrentBridge.replyError and passes the failing call's
                // method name.
                TorrentBridge.replyError(result, target as Throwable, (payload as MethodCall).method)
            }
            5 -> {
                val session = target as TorrentSession
                val handles = payload as ArrayList<com.pririnex.cwkj.torrent.TorrentTask>
                val manager = input as SessionManager
                try {
                    // Resume data is flushed before the state is saved, and both happen before the
                    // manager stops. Any exception skips the remaining steps and is only logged;
                    // no caller is told. stop() runs in any case.
                    session.downloadManager.flushResumeData(handles)
                    session.saveState(manager)
                    // Detach the download manager from the session and reset its counters.
                    val downloads = session.downloadManager
                    downloads.session?.removeListener(downloads.resumeDataListener)
                    downloads.session = null
                    downloads.lastResumeSaveTimes.clear()
                    downloads.progressListener.invoke(0, 0)
                } catch (error: Throwable) {
                    Log.w("TorrentSession", "libtorrent session stop failed", error)
                } finally {
                    // Wrapped in runCatching, so a failing stop is logged and not thrown from run;
                    // both log lines share one message and differ only in the attached throwable.
                    runCatching { manager.stop() }.onFailure { Log.w("TorrentSession", "libtorrent session stop failed", it) }
                }
            }
            // Kinds 6 to 11 only cast the three fields and pass them in order to a static member;
            // kind 7 passes input without a cast.
            6 -> Util.c(target as InputFuture, payload as OutputFuture, input as FutureTransform)
            7 -> Util.a(target as OutputFuture, payload as Runnable, input)
            8 -> AudioRendererEventListener.EventDispatcher.i(
                target as AudioRendererEventListener.EventDispatcher,
                payload as Format,
                input as DecoderReuseEvaluation
            )
            9 -> AudioTrackAudioOutput.a(
                target as AudioTrack,
                payload as Handler,
                input as ListenerSet<*>
            )
            10 -> DrmSessionEventListener.EventDispatcher.d(
                target as DrmSessionEventListener.EventDispatcher,
                payload as DrmSessionEventListener,
                input as Exception
            )
            else -> DrmSessionEventListener.EventDispatcher.f(
                target as DrmSessionEventListener.EventDispatcher,
                payload as DrmSessionEventListener,
                input as KeyRequestInfo
            )
        }
    }
}
