/*
 * Owns one lazily built ExoPlayer and reports to the caller through callback as an event name plus
 * payload: "state", "tracks" and "error" maps. ensurePlayer builds the player on the main looper
 * and attaches listener. Listener events push state and restart positionPoller, which re-posts
 * itself every 500 ms while the player is playing or buffering. A PlayerSurfaceContainer, when
 * set, receives the video size and cues. Once release sets released, no more state is pushed and
 * the player, surface and subtitle id are dropped.
 */
package com.pririnex.cwkj.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * 封装 [ExoPlayer] 生命周期，统一在主线程操作；状态、轨道与错误经 [callback] 上报。
 */
class Media3PlayerController(
    context: Context,
    val callback: (String, Any?) -> Unit,
) {
    /**
     * The application context is kept so the controller does not hold onto an Activity.
     */
    val context: Context = context.applicationContext

    /** 主线程 Handler，所有 Player 操作只在主线程执行。 */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Null until ensurePlayer runs, and null again after release.
     */
    var player: ExoPlayer? = null
    var surfaceContainer: PlayerSurfaceContainer? = null

    /** 当前选中的字幕 id，随 `state` 一起下发。 */
    var subtitleId: String? = null
    /**
     * Set by release and never cleared in this class; it stops notifyState, positionPoller and
     * schedulePoll.
     */
    var released: Boolean = false

    /**
     * 每 500 ms 推送一次 `state`；播放停止后不再继续轮询。
     */
    val positionPoller = Runnable {
        // The released check guards a tick that was already running when release happened, and
        // schedulePoll decides whether another tick follows.
        if (!released) {
            callback("state", buildStateMap())
            schedulePoll()
        }
    }

    val listener = object : Player.Listener {
        // Playback-state and playing changes both push a state map at once, then start or stop
        // polling to match the new state.
        override fun onPlaybackStateChanged(playbackState: Int) {
            notifyState()
            schedulePoll()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            notifyState()
            schedulePoll()
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Passes the decoded dimensions to the surface, then reports them through videoWidth
            // and videoHeight in the state map.
            surfaceContainer?.setVideoSize(videoSize.width, videoSize.height)
            notifyState()
        }

        override fun onCues(cueGroup: CueGroup) {
            surfaceContainer?.setCues(cueGroup)
        }

        override fun onTracksChanged(tracks: Tracks) {
            // 诊断：逐轨打印视频分辨率、帧率与码率。
            tracks.groups.forEach { group ->
                if (group.type == C.TRACK_TYPE_VIDEO) {
                    for (i in 0 until group.length) {
                        val f = group.getTrackFormat(i)
                        android.util.Log.i(
                            "CwkjPlayer",
                            "video track ${f.width}x${f.height} fps=${f.frameRate} bitrate=${f.averageBitrate}",
                        )
                    }
                }
            }
            callback(
                "tracks",
                PlayerTracksReader.toTracksMap(tracks, subtitleId),
            )
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.w(TAG, "playback failed: ${error.errorCodeName}")
            // State is pushed before the error event, so the receiver sees the post-failure player
            // state first.
            notifyState()
            // 文件缺失/无权限、无法解析或无法解码归为 PLAYER_UNSUPPORTED，其余为 PLAYER_FAILED。
            val code = when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
                PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
                PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                    "PLAYER_UNSUPPORTED"
                else -> "PLAYER_FAILED"
            }
            // Both codes carry the same fixed message, so only code tells the two cases apart.
            callback("error", mapOf("code" to code, "message" to "本机文件无法播放"))
        }
    }

    /** 未释放时推送一次 `state`。 */
    fun notifyState() {
        if (released) return
        callback("state", buildStateMap())
    }

    fun release() {
        // Throws IllegalStateException when called off the main thread, before any state is
        // touched.
        checkMainThread()
        // released is set first so that listener callbacks fired during teardown push nothing.
        released = true
        // Drops any queued poll so that no tick runs after release.
        handler.removeCallbacks(positionPoller)
        val p = player
        if (p != null) {
            // The listener is removed and the texture view detached before p.release().
            p.removeListener(listener)
            surfaceContainer?.let { p.clearVideoTextureView(it.textureView) }
            p.release()
        }
        surfaceContainer = null
        player = null
        subtitleId = null
    }

    // ---- Helpers ----

    fun ensurePlayer(): ExoPlayer {
        // Returns the existing player, so repeated calls share one instance and the listener is
        // added only once.
        player?.let { return it }
        // The 8 s connect timeout and 25 s read timeout apply only to HTTP sources.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(25_000)
        // 本地 file:// URI 走 FileDataSource；http(s) 走上面配的 HTTP factory，
        // DefaultDataSource 按 URI scheme 自动挑选。
        val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setLooper(Looper.getMainLooper())
            .setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true)
            .build()
            .also {
                it.addListener(listener)
                player = it
            }
    }

    /**
     * Works without a player: state becomes idle, positions 0, duration -1 and video sizes 0; an
     * unset duration also maps to -1.
     */
    fun buildStateMap(): Map<String, Any?> {
        val p = player
        val videoSize: VideoSize? = p?.videoSize
        return mapOf(
            "state" to when (p?.playbackState ?: Player.STATE_IDLE) {
                Player.STATE_BUFFERING -> "buffering"
                // READY splits by isPlaying, so a ready but paused player reports paused.
                Player.STATE_READY -> if (p?.isPlaying == true) "playing" else "paused"
                Player.STATE_ENDED -> "ended"
                else -> "idle"
            },
            "positionMillis" to (p?.currentPosition?.coerceAtLeast(0) ?: 0L),
            "durationMillis" to (p?.duration.takeUnless { it == C.TIME_UNSET } ?: -1L),
            "bufferedPositionMillis" to (p?.bufferedPosition?.coerceAtLeast(0) ?: 0L),
            "isPlaying" to (p?.isPlaying ?: false),
            "videoWidth" to (videoSize?.width ?: 0),
            "videoHeight" to (videoSize?.height ?: 0),
            "selectedSubtitleId" to subtitleId,
        )
    }

    /**
     * Always cancels the pending tick first, so calls from several listeners never stack polls. A
     * new tick is posted only while playing or buffering, so pausing in READY stops polling.
     */
    fun schedulePoll() {
        handler.removeCallbacks(positionPoller)
        if (!released && player?.let { it.isPlaying || it.playbackState == Player.STATE_BUFFERING } == true) {
            handler.postDelayed(positionPoller, 500)
        }
    }

    companion object {
        private const val TAG = "CwkjPlayer"

        /**
         * Compares the calling thread's looper with the main looper; a thread with no looper also
         * throws.
         */
        fun checkMainThread() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw IllegalStateException("播放器只能在主线程调用")
            }
        }
    }
}
