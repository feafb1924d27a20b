package com.calbevo.sdk

import com.polidea.rxandroidble2.exceptions.BleException
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

object RxErrorHandler {

    private var installed = false

    fun initHandling() {
        // Installing twice would capture our own handler as the previous one and chain it to
        // itself.
        if (installed) return
        installed = true

        Logger.log("RxErrorHandler init")

        // Captured before replacing, so errors we don't swallow still reach whatever handler was
        // set before.
        val previousHandler = RxJavaPlugins.getErrorHandler()

        RxJavaPlugins.setErrorHandler { throwable ->
            // 1. First, filter out our known, safe-to-ignore BLE errors.
            if (containsOnlyBleErrors(throwable)) {
                return@setErrorHandler // Do nothing for known BLE errors.
            }

            // 2. If it's not a known BLE error, try to pass it to the previous handler.
            // This gives other libraries or the platform a chance to handle it.
            if (previousHandler != null && throwable != null) {
                try {
                    previousHandler.accept(throwable)
                    return@setErrorHandler // If it was handled, we're done.
                }
                catch (e: Throwable) {
                    // This catches the case where the previous handler itself fails.
                    Logger.error("Previous RxJava error handler failed", e)
                }
            }

            // 3. If no other handler could process the exception, log it.
            Logger.error("Unexpected Throwable in RxJavaPlugins error handler", throwable)
        }
    }

    /**
     * True only when every leaf is a BleException; an empty CompositeException or a null cause
     * counts as not-BLE.
     */
    private fun containsOnlyBleErrors(e: Throwable?): Boolean {
        return when (e) {
            is BleException -> true
            is UndeliverableException -> containsOnlyBleErrors(e.cause)
            is CompositeException -> e.exceptions.isNotEmpty() && e.exceptions.all {
                containsOnlyBleErrors(it)
            }

            else -> false
        }
    }
}
