package com.pririnex.cwkj.ads

import io.flutter.plugin.common.MethodChannel
import o1.B_2

/**
 * This gets the SDK start outcome, together with the bridge and the pending initialize result.
 */
internal class InitializeCallback(
    private val bridge: GroMoreBridge,
    private val result: MethodChannel.Result,
) : B_2
