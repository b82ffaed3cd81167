/*
 * Contract for a view that exposes one TextureView; PlayerSurfaceContainer implements it.
 */
package com.pririnex.cwkj.player

import android.view.TextureView

/**
 * 提供视频帧渲染目标 [textureView] 的视图入口。
 */
internal interface PlayerViewHost {
    val textureView: TextureView
}
