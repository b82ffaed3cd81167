/*
 * Keeps at most one Media3PlayerController per playerId in a mutable map: getOrCreateController
 * builds one on first use with the application context and a TracksEventSender holding this
 * registry and the id, getController throws PlayerUnavailableException for unknown ids, and
 * callers remove entries by editing controllers directly.
 */
package com.pririnex.cwkj.player

import android.content.Context
import events.RegistryCallback
import events.TracksEventSender

/**
 * 多播放器实例注册表。
 *
 * 每个 `playerId` 至多一个 [Media3PlayerController]；首次访问时惰性创建。
 */
class PlayerControllerRegistry(
    context: Context,
) {
    /**
     * The application context is used so that controllers never hold the Activity or view context
     * passed in.
     */
    val appContext = context.applicationContext

    var listener: RegistryCallback? = null
    val controllers = mutableMapOf<String, Media3PlayerController>()

    /** 获取或创建播放器；首次访问时创建。 */
    fun getOrCreateController(playerId: String): Media3PlayerController {
        controllers[playerId]?.let { return it }
        val callback =
            TracksEventSender(
                registry = this,
                playerId = playerId,
            )
        val created =
            Media3PlayerController(
                context = appContext,
                callback = callback,
            )
        controllers[playerId] = created
        return created
    }


    /** 获取已创建的播放器；未打开时抛错。 */
    fun getController(playerId: String): Media3PlayerController =
        controllers[playerId] ?: throw PlayerUnavailableException("播放器尚未打开本机文件")
}
