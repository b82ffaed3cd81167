package com.pririnex.cwkj.player

/**
 * 播放器失败的分类映射。
 */
object PlayerErrorMapper
