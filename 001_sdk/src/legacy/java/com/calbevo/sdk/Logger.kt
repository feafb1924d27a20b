/*
 * Formats SDK messages with the caller's simple class and method names and writes them to Logcat
 * under one tag. The caller is found by reading the current thread's stack trace. log, warning and
 * error also pass the bare message to an optional Listener.
 */
package com.calbevo.sdk

import android.util.Log

import androidx.annotation.Keep

@Keep
internal object Logger {
    const val TAG: String = "CALBEVO_SDK_TAG"
    /**
     * Set from outside. Null means nothing is forwarded, and it is read on every log, warning and
     * error call.
     */
    var listener: Listener? = null

    private val enabled: Boolean
        get() {
            return true
        }

    private val callerClassName: String
        get() {
            val stackTraceElement = Thread.currentThread().stackTrace
            // The fixed index 4 assumes the getter is read directly inside debug, log, warning or
            // error. Reading it from any other call depth would report a different frame.
            var element = stackTraceElement[4]
            val fullClassName = element.className
            // Keeps only the simple class name: "com.calbevo.sdk.Foo" becomes "Foo".
            return fullClassName.replaceBeforeLast(".", "").replace(".", "")
        }

    private val callerMethodName: String
        get() {
            val stackTraceElement = Thread.currentThread().stackTrace
            // Uses the same fixed depth as callerClassName, so both names come from one frame.
            val element = stackTraceElement[4]
            return element.methodName
        }

    fun debug(msg: String) {
        val debugMessage = "debug [$callerClassName.$callerMethodName] > $msg"

        if (enabled) {
        }
    }

    fun log(msg: String) {
        val logMessage = "log [$callerClassName.$callerMethodName] > $msg"

        if (enabled) {
            Log.d(TAG, logMessage)
        }

        // The listener gets the message without the caller prefix, and it is called whatever
        // enabled returns.
        listener?.onLog(msg)
    }

    fun warning(msg: String) {
        val warningMessage = "warning [$callerClassName.$callerMethodName] > $msg"

        if (enabled) {
            Log.w(TAG, warningMessage)
        }

        listener?.onWarning(msg)
    }

    fun error(msg: String, throwable: Throwable) {
        val errorMessage = "error [$callerClassName.$callerMethodName] > $msg"

        if (enabled) {
            Log.e(TAG, errorMessage, throwable)
        }

        listener?.onError(msg, throwable)
    }


    @Keep
    interface Listener {
        fun onLog(msg: String)

        fun onWarning(msg: String)

        fun onError(msg: String, throwable: Throwable)
    }
}
