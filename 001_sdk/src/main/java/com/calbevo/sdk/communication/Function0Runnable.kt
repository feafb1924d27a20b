/*
 * Wraps a no-argument Kotlin function as a Runnable, calling it on each run.
 */
package com.calbevo.sdk.communication

import kotlin.jvm.functions.Function0

internal class Function0Runnable(private val function: Function0<Unit>): Runnable {
  override fun run() = function()
}
