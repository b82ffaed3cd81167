/*
 * Hosts the Flutter UI and connects native features (torrent downloads, device state and file
 * picking, video playback, subtitles, translation, speech recognition, deep links, updates,
 * background running, ads and payment) to Dart through method and event channels on the engine's
 * binary messenger. configureFlutterEngine builds each bridge, installs it as a channel handler
 * and keeps it in a nullable field. cleanUpFlutterEngine detaches those handlers, clears sinks and
 * listeners, stops executors and engines, and nulls the fields. Subtitle picking spans two calls:
 * the file bridge holds a pending result and a target directory, and onActivityResult completes it
 * by copying the chosen document there.
 */
package com.pririnex.cwkj

import android.app.Activity
import android.content.Intent
import android.provider.OpenableColumns
import android.util.Log
import com.pririnex.cwkj.ads.AdDisplayViewFactory
import com.pririnex.cwkj.ads.GroMoreBridge
import com.pririnex.cwkj.deeplink.DeepLinkBridge
import com.pririnex.cwkj.deeplink.DeepLinkStreamHandler
import com.pririnex.cwkj.device.DeviceFileBridge
import com.pririnex.cwkj.device.DeviceStateBridge
import com.pririnex.cwkj.mt.MtEngine
import com.pririnex.cwkj.mt.MtEngineBridge
import com.pririnex.cwkj.payment.AlipayBridge
import com.pririnex.cwkj.player.MediaVolumeController
import com.pririnex.cwkj.player.PlayerBridge
import com.pririnex.cwkj.player.PlayerControllerRegistry
import com.pririnex.cwkj.player.PlayerViewFactory
import com.pririnex.cwkj.power.BackgroundRunBridge
import com.pririnex.cwkj.subtitle.EmbeddedSubtitleExtractor
import com.pririnex.cwkj.subtitle.EmbeddedSubtitleProbe
import com.pririnex.cwkj.subtitle.SubtitleBridge
import com.pririnex.cwkj.subtitle.SubtitleTranslateServiceBridge
import com.pririnex.cwkj.subtitle.asr.SubtitleAsrBridge
import com.pririnex.cwkj.subtitle.asr.SubtitleAsrEngine
import com.pririnex.cwkj.torrent.AndroidDownloadNotifier
import com.pririnex.cwkj.torrent.TorrentBridge
import com.pririnex.cwkj.torrent.TorrentEngine
import com.pririnex.cwkj.update.AppUpdateBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

class MainActivity : FlutterActivity() {

    /**
     * Bridge and engine fields are set in configureFlutterEngine and nulled in
     * cleanUpFlutterEngine, so every later use goes through a safe call.
     */
    private var torrentEngine: TorrentEngine? = null
    private var torrentBridge: TorrentBridge? = null
    private var deviceStateBridge: DeviceStateBridge? = null
    private var deviceFileBridge: DeviceFileBridge? = null
    private var playerBridge: PlayerBridge? = null
    private var subtitleBridge: SubtitleBridge? = null
    private var subtitleTranslateBridge: SubtitleTranslateServiceBridge? = null
    private var deepLinkBridge: DeepLinkBridge? = null
    private var appUpdateBridge: AppUpdateBridge? = null
    private var backgroundRunBridge: BackgroundRunBridge? = null
    private var mtEngineBridge: MtEngineBridge? = null
    private var subtitleAsrBridge: SubtitleAsrBridge? = null
    private var groMoreBridge: GroMoreBridge? = null
    private var alipayBridge: AlipayBridge? = null

    /**
     * Each bridge's handlers are unset before its resources are released, so no new Dart call
     * arrives while teardown is underway; super runs last, after every field is cleared.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        alipayBridge?.channel?.setMethodCallHandler(null)
        alipayBridge = null
        backgroundRunBridge?.channel?.setMethodCallHandler(null)
        backgroundRunBridge = null
        groMoreBridge?.apply {
            channel.setMethodCallHandler(null)
            // The loaded ad and its session are dropped with the engine, as release does.
            rewardAd = null
            rewardSession = null
            rewardShowing = false
        }
        groMoreBridge = null
        appUpdateBridge?.channel?.setMethodCallHandler(null)
        subtitleAsrBridge?.apply {
            channel.setMethodCallHandler(null)
            // The cancelled flag is set first so a running job can see it. release is queued on
            // the same executor, so it runs after work already submitted, and shutdown lets that
            // queued task finish rather than interrupting it.
            engine.cancelled = true
            executor.execute { engine.release() }
            executor.shutdown()
        }
        subtitleAsrBridge = null
        mtEngineBridge?.apply {
            channel.setMethodCallHandler(null)
            // runCatching guards execute, which throws if the executor already refuses tasks;
            // shutdown still follows either way.
            runCatching { executor.execute { engine.releaseAll() } }
            executor.shutdown()
        }
        deepLinkBridge?.apply {
            // The sink is cleared before the stream handler is removed, so no further link events
            // are pushed to a channel that is going away.
            eventSink = null
            methodChannel.setMethodCallHandler(null)
            eventChannel.setStreamHandler(null)
        }
        subtitleBridge?.apply {
            channel.setMethodCallHandler(null)
            // shutdownNow interrupts subtitle work that is still running, whereas the ASR and MT
            // executors let queued work finish.
            executor.shutdownNow()
        }
        subtitleTranslateBridge?.channel?.setMethodCallHandler(null)
        playerBridge?.apply {
            methodChannel.setMethodCallHandler(null)
            eventChannel.setStreamHandler(null)
            controllerRegistry.listener = null
            // Copy before clearing so every controller is released exactly once.
            val controllers = controllerRegistry.controllers.values.toList()
            controllerRegistry.controllers.clear()
            controllers.forEach { it.release() }
        }
        deviceFileBridge?.apply {
            channel.setMethodCallHandler(null)
            // Dropping the pending call means a picker result that arrives after teardown is never
            // answered on a detached channel.
            pendingResult = null
            pendingDirectory = null
        }
        deviceStateBridge?.apply {
            // Monitoring is started from onListen and stopped only here, before the handlers are
            // removed.
            stopMonitoring()
            methodChannel.setMethodCallHandler(null)
            eventChannel.setStreamHandler(null)
        }
        torrentBridge?.apply {
            methodChannel.setMethodCallHandler(null)
            eventChannel.setStreamHandler(null)
            // The listener and the session sink are unhooked before the engine shutdown below, so
            // engine callbacks no longer reach the bridge.
            engine.listener = null
            engine.session.eventSink = null
            eventSink = null
        }
        torrentEngine?.shutdown()
        subtitleBridge = null
        subtitleTranslateBridge = null
        appUpdateBridge = null
        mtEngineBridge = null
        deepLinkBridge = null
        playerBridge = null
        deviceFileBridge = null
        deviceStateBridge = null
        torrentBridge = null
        torrentEngine = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // super runs first so the base activity finishes its own engine setup before the channels
        // are registered.
        super.configureFlutterEngine(flutterEngine)
        val notifier = AndroidDownloadNotifier(applicationContext)
        // Metadata goes under cacheDir, which the system may clear, and resume data goes under
        // filesDir. The engine is started before its bridge exists, and download statistics are
        // reported to the notifier.
        val engine = TorrentEngine(
            metadataRoot = File(cacheDir, "torrent-metadata"),
            resumeRoot = File(filesDir, "torrent-resume"),
            statistics = notifier::onDownloadActivityChanged,
        ).apply {
            start()
        }
        val bridge = TorrentBridge(engine = engine, messenger = flutterEngine.dartExecutor.binaryMessenger).apply {
            methodChannel.setMethodCallHandler(this)
            eventChannel.setStreamHandler(this)
            // The session forwards events through dispatchEvent only when the listener just
            // assigned is non-null; otherwise its sink stays null.
            engine.listener = scheduler
            engine.session.eventSink = if (engine.listener == null) null else engine::dispatchEvent
        }
        val stateBridge = DeviceStateBridge(
            flutterEngine.dartExecutor.binaryMessenger,
            applicationContext,
        ).apply {
            methodChannel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
            eventChannel.setStreamHandler(
                object : io.flutter.plugin.common.EventChannel.StreamHandler {
                    override fun onListen(
                        arguments: Any?,
                        events: io.flutter.plugin.common.EventChannel.EventSink?,
                    ) {
                        // The sink is set before monitoring starts so the first state update has a
                        // receiver. onCancel only clears the sink and leaves monitoring running.
                        setEventSink(events)
                        startMonitoring()
                    }

                    override fun onCancel(arguments: Any?) {
                        setEventSink(null)
                    }
                },
            )
        }
        // The activity itself is passed because the picker's result comes back through this
        // activity's onActivityResult.
        deviceFileBridge = DeviceFileBridge(this, flutterEngine.dartExecutor.binaryMessenger).apply {
            channel.setMethodCallHandler(this)
        }
        val playerRegistry = PlayerControllerRegistry(applicationContext)
        val playerViewFactory = PlayerViewFactory(playerRegistry)
        // Registering with either platform views controller is enough.
        val playerViewRegistered =
            runCatching { flutterEngine.platformViewsController.registry.registerViewFactory("com.pririnex.cwkj/player_view", playerViewFactory) }.getOrNull()
        val playerViewRegisteredLegacy =
            runCatching { flutterEngine.platformViewsController2.registry.registerViewFactory("com.pririnex.cwkj/player_view", playerViewFactory) }.getOrNull()
        // getOrNull turns a thrown exception into null, so the warning is logged only when neither
        // registration returned true.
        if (playerViewRegistered != true && playerViewRegisteredLegacy != true) {
            Log.w("MainActivity", "player platform view factory registration failed")
        }
        val displayAdViewFactory = AdDisplayViewFactory(flutterEngine.dartExecutor.binaryMessenger)
        val displayAdViewRegistered =
            runCatching { flutterEngine.platformViewsController.registry.registerViewFactory("com.pririnex.cwkj/display_ad", displayAdViewFactory) }.getOrNull()
        val displayAdViewRegisteredLegacy =
            runCatching { flutterEngine.platformViewsController2.registry.registerViewFactory("com.pririnex.cwkj/display_ad", displayAdViewFactory) }.getOrNull()
        // The same two-registry rule as the player view applies here.
        if (displayAdViewRegistered != true && displayAdViewRegisteredLegacy != true) {
            Log.w("MainActivity", "ad display platform view factory registration failed")
        }
        val volumeController = MediaVolumeController(applicationContext)
        playerBridge = PlayerBridge(
            controllerRegistry = playerRegistry,
            volumeController = volumeController,
            messenger = flutterEngine.dartExecutor.binaryMessenger,
        ).apply {
            methodChannel.setMethodCallHandler(this)
            eventChannel.setStreamHandler(this)
            // Controller events reach Dart through emitEvent; cleanup clears this listener before
            // releasing the controllers.
            playerRegistry.listener = this::emitEvent
        }
        subtitleBridge = SubtitleBridge(
            probe = EmbeddedSubtitleProbe(),
            extractor = EmbeddedSubtitleExtractor(),
            messenger = flutterEngine.dartExecutor.binaryMessenger,
        ).apply {
            channel.setMethodCallHandler(this)
        }
        subtitleTranslateBridge = SubtitleTranslateServiceBridge(
            messenger = flutterEngine.dartExecutor.binaryMessenger,
            appContext = applicationContext,
        ).apply {
            channel.setMethodCallHandler(this)
        }
        deepLinkBridge = DeepLinkBridge(flutterEngine.dartExecutor.binaryMessenger).apply {
            // Only initialLink is served on this channel; any other method gets notImplemented.
            methodChannel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "initialLink" -> result.success(initialLink())
                    else -> result.notImplemented()
                }
            }
            eventChannel.setStreamHandler(DeepLinkStreamHandler(this))
            // The launching intent is handled here, and later intents arrive through onNewIntent.
            handleIntent(intent)
        }
        appUpdateBridge = AppUpdateBridge(this, flutterEngine.dartExecutor.binaryMessenger).apply {
            channel.setMethodCallHandler(this)
        }
        backgroundRunBridge = BackgroundRunBridge(this, flutterEngine.dartExecutor.binaryMessenger).apply {
            channel.setMethodCallHandler(this)
        }
        groMoreBridge = GroMoreBridge(this, flutterEngine.dartExecutor.binaryMessenger).apply {
            channel.setMethodCallHandler(this)
        }
        alipayBridge = AlipayBridge(this, flutterEngine.dartExecutor.binaryMessenger).apply {
            channel.setMethodCallHandler(this)
        }
        val mtEngine = MtEngine()
        mtEngineBridge = MtEngineBridge(mtEngine, flutterEngine.dartExecutor.binaryMessenger).apply {
            channel.setMethodCallHandler(this)
        }
        subtitleAsrBridge = SubtitleAsrBridge(
            context = applicationContext,
            engine = SubtitleAsrEngine(applicationContext),
            messenger = flutterEngine.dartExecutor.binaryMessenger,
        ).apply {
            channel.setMethodCallHandler(this)
        }
        // The torrent and device-state fields are assigned only after every other bridge has been
        // built; until then they exist only as locals.
        torrentEngine = engine
        torrentBridge = bridge
        deviceStateBridge = stateBridge
    }

    /**
     * Only the subtitle pick request is handled here, and any other request code goes to super.
     * Each path through the branch replies to the pending call at most once and then returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val bridge = deviceFileBridge
        if (bridge != null && requestCode == DeviceFileBridge.PICK_SUBTITLE_REQUEST) {
            // With no pending call there is nothing to answer. Both pending fields are cleared
            // before any reply, so a repeated callback cannot reuse them.
            val result = bridge.pendingResult ?: return
            val activity = bridge.activity
            bridge.pendingResult = null
            val targetDir = bridge.pendingDirectory
            bridge.pendingDirectory = null
            // A cancelled picker or a missing URI replies success(null) rather than an error.
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            if (uri == null) {
                result.success(null)
                return
            }
            if (targetDir == null) {
                result.error("SUBTITLE_PICK_UNAVAILABLE", "缺少字幕保存目录", null)
                return
            }
            // The name comes from the provider's DISPLAY_NAME column, then from the URI's last
            // path segment, then from the fixed default. A query that throws falls through to the
            // URI; for example, a segment "docs/movie.ass" yields "movie.ass".
            val displayName = runCatching {
                activity.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            .takeIf { it >= 0 }
                            ?.let(cursor::getString)
                            ?.takeIf { it.isNotBlank() }
                    } else {
                        null
                    }
                }
            }.getOrNull()
                ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
                ?: "subtitle.srt"
            // The extension is the text after the last dot, lowercased with Locale.US so the check
            // does not depend on the device locale; "Movie.SRT" gives "srt", and a name with no
            // dot gives an empty extension.
            val extension = displayName.substringAfterLast('.', "").lowercase(Locale.US)
            if (extension !in DeviceFileBridge.subtitleExtensions) {
                result.error(
                    "SUBTITLE_FILE_UNSUPPORTED",
                    "只支持 SRT / ASS / SSA / VTT 字幕文件",
                    mapOf("name" to displayName),
                )
                return
            }
            try {
                // The directory is created on demand, and a failure is thrown so that it reaches
                // the shared error reply below.
                if (!targetDir.exists() && !targetDir.mkdirs()) {
                    throw IOException("无法创建字幕目录")
                }
                // Characters that file systems reject in names are replaced with underscores, so
                // "a:b.srt" becomes "a_b.srt". The output path is then chosen by
                // DeviceFileBridge.uniqueFile inside the target directory.
                val safeName = displayName
                    .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                    .takeIf(String::isNotBlank)
                    ?: "subtitle.srt"
                val output = DeviceFileBridge.uniqueFile(targetDir, safeName)
                // openInputStream can return null; that case becomes an IOException so it reports
                // the same way as a failed copy.
                activity.contentResolver.openInputStream(uri).use { input ->
                    if (input == null) throw IOException("无法读取所选文件")
                    FileOutputStream(output).use { file -> input.copyTo(file) }
                }
                // Dart receives the copied file's absolute path together with the original display
                // name, not the sanitized one.
                result.success(
                    mapOf(
                        "path" to output.absolutePath,
                        "name" to displayName,
                    ),
                )
            } catch (error: Exception) {
                // Any exception, including the directory and stream failures thrown above, is
                // reported under this code with its own message or a default.
                result.error(
                    "SUBTITLE_PICK_UNAVAILABLE",
                    error.message ?: "复制字幕文件失败",
                    null,
                )
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return the new one, and the deep link bridge then
        // processes it.
        setIntent(intent)
        deepLinkBridge?.handleIntent(intent)
    }
}
