/*
 * Carries the session and bridge for a0_2 and adds no method bodies of its own.
 */
package com.pririnex.cwkj.ads

import o1.a0_2

class ShowRewardListener(
    val session: String,
    val bridge: GroMoreBridge,
) : a0_2 {}
