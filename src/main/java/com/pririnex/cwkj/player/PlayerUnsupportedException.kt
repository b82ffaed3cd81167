/*
 * Unchecked exception that carries only a message and adds no behavior.
 */
package com.pririnex.cwkj.player

internal class PlayerUnsupportedException(message: String) : RuntimeException(message)
