/*
 * Unchecked exception that carries only a message and adds no behavior.
 */
package com.pririnex.cwkj.player

internal class PlayerUnavailableException(message: String) : RuntimeException(message)
