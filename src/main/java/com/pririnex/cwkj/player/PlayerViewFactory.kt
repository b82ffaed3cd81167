/*
 * Creates a PlayerPlatformView for each Flutter view request and shares one registry. Creation
 * args decoded by StandardMessageCodec are passed on when they are a Map; otherwise null is
 * passed.
 */
package com.pririnex.cwkj.player

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 为 Flutter 创建 [PlayerPlatformView] 的工厂；创建参数为 Map 时原样传入。
 */
class PlayerViewFactory(
    private val registry: PlayerControllerRegistry,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *>
        return PlayerPlatformView(context, params, registry)
    }
}
