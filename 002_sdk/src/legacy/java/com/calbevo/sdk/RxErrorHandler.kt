/*
 * Installs a global RxJava error handler. Errors that reach RxJavaPlugins are dropped when they
 * carry a BleException, either as the direct cause of an UndeliverableException or inside a
 * CompositeException. Any other error is rethrown wrapped in a RuntimeException. initHandling must
 * run before such errors arise.
 */
package com.calbevo.sdk

import com.polidea.rxandroidble2.exceptions.BleException
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

internal object RxErrorHandler {
    fun initHandling() {
        Logger.log("RxErrorHandler init")
        RxJavaPlugins.setErrorHandler { throwable ->
            handleUndeliverable(throwable)
        }
    }

    private fun handleUndeliverable(throwable: Throwable) {
        // Only the direct cause is checked, so a BleException nested deeper is rethrown.
        if (throwable is UndeliverableException && throwable.cause is BleException) {
            // Ignore UndeliverableException if it contains a BleException.
            return
        }

        if (throwable is CompositeException) {
            if (throwable.exceptions.any { exception -> exception is BleException }) {
                // Ignore CompositeException containing BleException
                return
            }
        }

        // For any other throwable, rethrow it wrapped.
        throw RuntimeException("Unexpected Throwable in RxJavaPlugins error handler", throwable)
    }
}
