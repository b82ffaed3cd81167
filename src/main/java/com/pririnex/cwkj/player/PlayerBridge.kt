/*
 * Connects Flutter to native players: commands arrive on the player method channel, are posted to
 * the main looper, and handleMethodCall dispatches them by method name to the
 * Media3PlayerController that the registry holds for the given playerId. Among these commands only
 * open creates a controller; play, pause, seek, getState and the subtitle commands throw
 * PlayerUnavailableException for an unknown id. Controller events go back over the event channel
 * through emitEvent, which only delivers once a Dart listener has set eventSink. The volume
 * commands bypass the registry and work on the system music stream through volumeController's
 * AudioManager.
 */
package com.pririnex.cwkj.player

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import app.bridge.DispatchTask
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import kotlin.math.roundToInt

/**
 * 播放器 Platform Channel 桥接：处理命令并持有事件流 sink。
 */
class PlayerBridge(
    val controllerRegistry: PlayerControllerRegistry,
    val volumeController: MediaVolumeController,
    messenger: BinaryMessenger,
) : MethodCallHandler, StreamHandler {
    /**
     * The Dart side must use these same channel names; commands come in on the first channel and
     * controller events go out on the second.
     */
    val methodChannel = MethodChannel(messenger, "com.pririnex.cwkj/player")
    val eventChannel = EventChannel(messenger, "com.pririnex.cwkj/player_events")
    /**
     * Every command is run through this main-looper handler, so the checkMainThread calls below
     * hold whatever thread delivered the call.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** 事件流 sink。 */
    var eventSink: EventSink? = null

    /**
     * Set when Dart subscribes to the stream; before that, and after onCancel, emitEvent drops
     * events instead of queuing them.
     */
    override fun onListen(arguments: Any?, eventSink: EventSink) {
        this.eventSink = eventSink
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /** Sends one controller event to Dart, tagged with the player it came from. */
    fun emitEvent(playerId: String, type: String, payload: Any?) {
        // All players share one stream, so the playerId key is what lets Dart route the event;
        // with no listener the safe call makes this a no-op.
        eventSink?.success(mapOf("playerId" to playerId, "type" to type, "payload" to payload))
    }

    /** 命令投递到主线程 Handler 上执行。 */
    override fun onMethodCall(
        call: MethodCall,
        result: Result,
    ) {

        // Posting instead of running inline defers the command to a later turn of the main looper;
        // result is handed to the task, so this method itself never replies.
        mainHandler.post(DispatchTask(result, this, call))
    }

    /**
     * Returns the reply value, or null for commands with no data; missing arguments, unknown
     * methods and unavailable players are reported by throwing.
     */
    fun handleMethodCall(call: MethodCall): Any? =
        when (call.method) {
            "open" -> {
                // Unlike the other player commands, open creates the controller when the id is
                // new.
                val playerId = call.requireArgument("playerId")
                val controller = controllerRegistry.getOrCreateController(playerId)
                val path = call.requireArgument("path")
                // Any numeric type from Dart is accepted; a missing start position means start at
                // zero and a missing autoplay means play.
                val startPositionMillis = (call.argument<Number>("startPositionMillis"))?.toLong() ?: 0L
                val autoplay = call.argument<Boolean>("autoplay") ?: true
                // Non-map entries and entries without a non-blank path are dropped silently; a bad
                // subtitle never fails the open.
                val subtitles =
                    call.argument<List<Any?>>("subtitles")?.mapNotNull { raw ->
                        val entry = raw as? Map<String, Any?> ?: return@mapNotNull null
                        val subPath = entry["path"] as? String
                        if (subPath.isNullOrBlank()) null else PlayerSubtitleSource(
                            path = subPath,
                            mimeType = entry["mimeType"] as? String,
                            language = entry["language"] as? String,
                            label = entry["label"] as? String,
                        )
                    }.orEmpty()
                Media3PlayerController.checkMainThread()
                // Only paths with this exact prefix are treated as loopback HTTP streams: they
                // skip the existence check and are parsed as URIs, while any other path must be an
                // existing regular file and goes through Uri.fromFile.
                val isLocalServer = path.startsWith("http://127.0.0.1")
                if (!isLocalServer && !File(path).isFile) {
                    throw PlayerUnsupportedException("本机文件不存在")
                }
                val player = controller.ensurePlayer()
                // Clears the subtitle selection left from earlier media, in line with text tracks
                // being disabled below.
                controller.subtitleId = null
                val surfaceContainer = controller.surfaceContainer
                // Binds video output when the platform view was attached before open; if the view
                // is created later, its init does the binding instead.
                if (surfaceContainer != null) {
                    player.setVideoTextureView(surfaceContainer.textureView)
                    android.util.Log.i("CwkjPlayer", "video output bound on open (surfaceAvailable=${surfaceContainer.textureView.isAvailable})")
                }
                val item = if (isLocalServer)
                    MediaItem.Builder().setUri(android.net.Uri.parse(path))
                else
                    MediaItem.Builder().setUri(android.net.Uri.fromFile(File(path)))
                // A subtitle whose file is missing or whose mime type cannot be resolved is
                // dropped without error. The id uses the index in the already filtered list, so
                // drops leave gaps: with three entries and the second file missing, the ids are
                // ext:0 and ext:2.
                val subConfigs =
                    subtitles.mapIndexedNotNull { idx, s ->
                        if (!File(s.path).isFile) {
                            return@mapIndexedNotNull null
                        }
                        // A given mime type is used only if, once trimmed, it is in the supported
                        // set; otherwise the file name after the last slash or backslash decides,
                        // e.g. /subs/Movie.EN.SRT gives Movie.EN.SRT, last dot at 8, extension
                        // srt.
                        val resolvedMimeType =
                            s.mimeType
                                ?.trim()
                                ?.takeIf { it in SubtitleFormats.subtitleMimeTypes }
                                ?: s.path.substringAfterLast('/')
                                    .substringAfterLast('\\')
                                    .let { name ->
                                        // 仅当扩展名前有文件名且点号不在末尾时才取扩展名
                                        val dot = name.lastIndexOf('.')
                                        // A name such as .srt (dot at 0) or movie. (dot last)
                                        // yields an empty extension instead of a name fragment.
                                        if (dot > 0 && dot != name.length - 1) name.substring(dot + 1).lowercase() else ""
                                    }
                                    .let { SubtitleFormats.extensionToMimeType[it] }
                        if (resolvedMimeType == null) {
                            return@mapIndexedNotNull null
                        }
                        MediaItem.SubtitleConfiguration.Builder(android.net.Uri.fromFile(File(s.path)))
                            .setId("ext:$idx")
                            .setMimeType(resolvedMimeType)
                            .setLanguage(s.language?.takeIf { it.isNotBlank() })
                            .setLabel(s.label?.takeIf { it.isNotBlank() })
                            .build()
                    }
                // The item keeps no subtitle configurations when every candidate was dropped.
                if (subConfigs.isNotEmpty()) {
                    item.setSubtitleConfigurations(subConfigs)
                }
                player.setMediaItem(item.build())
                // 默认禁用字幕轨道；等用户在 UI 主动选择前保持关闭。
                player.trackSelectionParameters =
                    player.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                // Prepare runs after the media item and the text-track setting are in place, so
                // the first track selection already has text disabled.
                player.prepare()
                // Zero and negative start positions skip the seek.
                if (startPositionMillis > 0) {
                    player.seekTo(startPositionMillis)
                }
                // Pause is called explicitly when autoplay is false so that a reused player that
                // was already playing does not keep playing the new item.
                if (autoplay) player.play() else player.pause()
                controller.surfaceContainer?.setVideoSize(
                    player.videoSize.width,
                    player.videoSize.height,
                )
                controller.notifyState()
                controller.schedulePoll()
                // The state map is the reply to open.
                controller.buildStateMap()
            }

            "play" -> {
                // Play goes through ensurePlayer, whereas pause below only touches an existing
                // player and does nothing to playback when there is none; both still notify state
                // and schedule polling.
                val controller =
                    controllerRegistry.getController(call.requireArgument("playerId"))
                Media3PlayerController.checkMainThread()
                controller.ensurePlayer().play()
                controller.notifyState()
                controller.schedulePoll()
                null
            }

            "pause" -> {
                val controller =
                    controllerRegistry.getController(call.requireArgument("playerId"))
                Media3PlayerController.checkMainThread()
                controller.player?.pause()
                controller.notifyState()
                controller.schedulePoll()
                null
            }

            "seek" -> {
                val controller =
                    controllerRegistry.getController(call.requireArgument("playerId"))
                // Required; a missing value fails before any player is touched.
                val positionMillis = (call.argument<Number>("positionMillis"))?.toLong()
                    ?: throw IllegalArgumentException("缺少参数：positionMillis")
                Media3PlayerController.checkMainThread()
                val player = controller.player
                    ?: throw PlayerUnavailableException("播放器尚未打开本机文件")
                // Negative positions clamp to zero, e.g. -500 seeks to 0; unlike play and pause,
                // seek does not schedule polling.
                player.seekTo(positionMillis.coerceAtLeast(0))
                controller.notifyState()
                null
            }

            "getState" -> {
                controllerRegistry
                    .getController(call.requireArgument("playerId"))
                    .buildStateMap()
            }

            "dispose" -> {
                val playerId = call.requireArgument("playerId")
                // Removed before release, so later commands for this id get
                // PlayerUnavailableException and a later platform-view dispose finds nothing; an
                // unknown id is a silent no-op.
                controllerRegistry.controllers.remove(playerId)?.release()
                null
            }

            "selectSubtitle" -> {
                val playerId = call.requireArgument("playerId")
                val controller = controllerRegistry.getController(playerId)
                val trackId = call.requireArgument("trackId")
                Media3PlayerController.checkMainThread()
                val player = controller.player
                    ?: throw PlayerUnavailableException("播放器尚未打开本机文件")
                val currentTracks = player.currentTracks
                // withIndex comes before the text filter, so groupIndex counts all track groups,
                // not just text ones; ids are rebuilt with PlayerTrackIds.buildTrackId from group
                // index, track index and format id, and the first equal one wins.
                val match =
                    currentTracks.groups
                        .asSequence()
                        .withIndex()
                        .filter { it.value.type == C.TRACK_TYPE_TEXT }
                        .flatMap { (groupIndex, group) ->
                            (0 until group.length).asSequence().mapNotNull { trackIndex ->
                                val format = group.getTrackFormat(trackIndex)
                                if (PlayerTrackIds.buildTrackId(groupIndex, trackIndex, format.id) == trackId) {
                                    SubtitleSelection.Target(group.mediaTrackGroup, trackIndex)
                                } else {
                                    null
                                }
                            }
                        }
                        .firstOrNull()
                if (match == null) {
                    throw IllegalArgumentException("字幕轨不可用：$trackId")
                }
                // Re-enables the text type that open and disableSubtitles turn off, and sets an
                // override for that type, which in Media3 replaces any earlier text override.
                player.trackSelectionParameters =
                    player.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(
                            TrackSelectionOverride(match.trackGroup, match.trackIndex),
                        )
                        .build()
                // Stored before the tracks event so the tracks map is built with the new id.
                controller.subtitleId = trackId
                val updatedTracks = player.currentTracks
                controller.callback("tracks", PlayerTracksReader.toTracksMap(updatedTracks, controller.subtitleId))
                controller.notifyState()
                null
            }

            "disableSubtitles" -> {
                val playerId = call.requireArgument("playerId")
                val controller = controllerRegistry.getController(playerId)
                Media3PlayerController.checkMainThread()
                val player = controller.player
                    ?: throw PlayerUnavailableException("播放器尚未打开本机文件")
                // Both steps are needed: the override is cleared and the type disabled, and a
                // later selectSubtitle re-enables the type with a fresh override.
                player.trackSelectionParameters =
                    player.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                controller.subtitleId = null
                // Pushes an empty cue group so no cue is left drawn on the surface.
                controller.surfaceContainer?.setCues(androidx.media3.common.text.CueGroup.EMPTY_TIME_ZERO)
                val currentTracks = player.currentTracks
                controller.callback("tracks", PlayerTracksReader.toTracksMap(currentTracks, controller.subtitleId))
                controller.notifyState()
                null
            }

            "getVolume" -> {
                // A null AudioManager and a non-positive maximum volume are both reported as no
                // volume control.
                val audioManager = volumeController.audioManager
                    ?: throw PlayerUnsupportedException("当前设备不支持音量控制")
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                if (max <= 0) {
                    throw PlayerUnsupportedException("当前设备不支持音量控制")
                }
                MediaVolumeController.buildVolumeMap(
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                    max,
                )
            }

            "setVolume" -> {
                val volumePercent = (call.argument<Number>("volumePercent"))?.toDouble()
                    ?: throw IllegalArgumentException("缺少参数：volumePercent")
                // NaN has to be rejected here because coerceIn passes it through unchanged and
                // roundToInt throws on NaN; infinities simply clamp to 0 or 100.
                if (volumePercent.isNaN()) {
                    throw IllegalArgumentException("参数不合法：volumePercent")
                }
                val audioManager = volumeController.audioManager
                    ?: throw PlayerUnsupportedException("当前设备不支持音量控制")
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                if (max <= 0) {
                    throw PlayerUnsupportedException("当前设备不支持音量控制")
                }
                val percent = volumePercent.coerceIn(0.0, 100.0)
                // The percentage maps onto the stream's discrete steps, e.g. 55 with a maximum of
                // 15 gives 8.25, rounded to 8.
                val index = (percent / 100 * max).roundToInt().coerceIn(0, max)
                // The system call is skipped when the stream is already at that step; flags 0 asks
                // for no system volume UI.
                if (index != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                    // 系统可能拒绝调节；失败只记录日志，不中断后续的音量读取。
                    runCatching {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0)
                    }.onFailure { e ->
                        android.util.Log.w("CwkjVolume", "media volume change rejected: ${e.javaClass.simpleName}")
                    }
                }
                // 回写以系统实际状态为准。
                MediaVolumeController.buildVolumeMap(
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                    max,
                )
            }

            else -> throw IllegalArgumentException("未知的播放器方法：${call.method}")
        }

    /**
     * Blank strings count as missing, so every id, path or track id read through this is
     * non-blank.
     */
    private fun MethodCall.requireArgument(name: String): String {
        val value = argument<String?>(name)
        if (value.isNullOrBlank()) {
            throw IllegalArgumentException("缺少参数：$name")
        }
        return value
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
