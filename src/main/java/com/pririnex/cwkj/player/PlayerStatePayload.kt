package com.pririnex.cwkj.player

/**
 * Dart 侧期望的播放状态映射。
 */
internal object PlayerStatePayload {

}
