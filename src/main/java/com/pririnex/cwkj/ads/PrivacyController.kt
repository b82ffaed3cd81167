/*
 * Adds nothing to H_2; initialize puts a new instance into the SDK config.
 */
package com.pririnex.cwkj.ads

import o1.H_2

internal class PrivacyController : H_2()
