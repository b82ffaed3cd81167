/*
 * Hosts a PlayerSurfaceContainer as a Flutter platform view and attaches it to the controller for
 * the playerId from the creation params, creating that controller if needed. Binding works in
 * either order: at creation the texture view is bound to an existing player, and open binds it
 * when the player comes later.
 */
package com.pririnex.cwkj.player

import android.content.Context
import android.util.Log
import android.view.View
import io.flutter.plugin.platform.PlatformView

/**
 * 播放器原生视图容器。
 *
 * PlatformView 仅承载视频输出 Surface、创建时读取初始尺寸；
 * 按 [playerId] 绑定视频输出。
 */
class PlayerPlatformView(
    context: Context,
    creationParams: Map<*, *>?,
    private val registry: PlayerControllerRegistry,
) : PlatformView {
    private val surfaceContainer = PlayerSurfaceContainer(context)
    /**
     * A missing, non-string or blank playerId falls back to default.
     */
    private val playerId: String =
        (creationParams?.get("playerId") as? String)
            ?.takeIf { it.isNotBlank() } ?: "default"

    init {
        val controller = registry.getOrCreateController(playerId)
        Media3PlayerController.checkMainThread()
        controller.surfaceContainer = surfaceContainer
        val player = controller.player
        surfaceContainer.setVideoSize(
            player?.videoSize?.width ?: 0,
            player?.videoSize?.height ?: 0,
        )
        if (player != null) {
            player.setVideoTextureView(surfaceContainer.textureView)
            Log.i("CwkjPlayer", "video output bound on attach (surfaceAvailable=${surfaceContainer.textureView.isAvailable})")
        }
    }

    override fun getView(): View = surfaceContainer

    override fun dispose() {
        registry.controllers[playerId]?.let { controller ->
            Media3PlayerController.checkMainThread()
            controller.player?.clearVideoTextureView(surfaceContainer.textureView)
            // Another view for the same id may have replaced the container since then, so only
            // this view's own container is cleared.
            if (controller.surfaceContainer === surfaceContainer) {
                controller.surfaceContainer = null
            }
        }
    }

    companion object
}
