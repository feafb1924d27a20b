/*
 * Central SDK logger: each call tags the message with the calling class and method read from the
 * thread stack, writes it to Logcat only when enabled is true, and passes the plain message,
 * without that prefix, to the single optional Listener.
 */
package com.calbevo.sdk

import android.util.Log
import androidx.annotation.Keep

@Keep
object Logger {
    private const val TAG = "CALBEVO_SDK_TAG"

    private val enabled: Boolean
        get() {
            return false
        }

    /**
     * Only one listener is kept; assigning a new one replaces the previous one, and null stops all
     * forwarding.
     */
    var listener: Listener? = null

    fun debug(msg: String) {
        val logMsg = "debug [$callerClassName.$callerMethodName] > $msg"
        if (enabled) {
        }
    }

    fun log(msg: String) {
        val logMsg = "log [$callerClassName.$callerMethodName] > $msg"
        if (enabled) {
            Log.d(TAG, logMsg)
        }
        listener?.onLog(msg)
    }

    fun warning(msg: String, throwable: Throwable? = null) {
        val logMsg = "warning [$callerClassName.$callerMethodName] > $msg"
        if (enabled) {
            if (throwable == null) {
                Log.w(TAG, logMsg)
            } else {
                Log.w(TAG, logMsg, throwable)
            }
        }
        listener?.onWarning(msg)
    }

    fun error(msg: String, throwable: Throwable? = null) {
        val logMsg = "error [$callerClassName.$callerMethodName] > $msg"
        if (enabled) {
            if (throwable == null) {
                Log.e(TAG, logMsg)
            } else {
                Log.e(TAG, logMsg, throwable)
            }
        }

        // Errors reach the listener only when a throwable is given; an error with just a message
        // is never forwarded.
        throwable?.let {
            listener?.onError(msg, throwable)
        }
    }

    private val callerClassName: String
        get() {
            // Keeps only the simple class name, e.g. com.calbevo.sdk.RxBleCalbevoScanner becomes
            // .RxBleCalbevoScanner and then RxBleCalbevoScanner.
            return Thread.currentThread().stackTrace[4].className
                .replaceBeforeLast(".", "").replace(".", "")
        }
    private val callerMethodName: String
        get() {
            return Thread.currentThread().stackTrace[4].methodName
        }

    @Keep
    interface Listener {
        fun onLog(msg: String)
        fun onWarning(msg: String)
        fun onError(msg: String, throwable: Throwable)
    }
}
