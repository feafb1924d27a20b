package com.calbevo.sdk

import android.util.Log
import androidx.annotation.Keep

@Keep
object Logger {
    private const val TAG = "CALBEVO_SDK_TAG"

    @Keep
    interface Listener {
        fun onLog(msg: String)
        fun onWarning(msg: String)
        fun onError(msg: String, throwable: Throwable)
    }

    var listener: Listener? = null

    private val enabled: Boolean
        get() {
            return true
        }

    fun debug(msg: String) {
        // The caller name is built even when nothing is printed, because the stack-frame getters
        // must run at this depth for frame 4 to be right.
        val logMsg = "debug [$callerClassName.$callerMethodName] > $msg"

        if (enabled) {
        }
    }

    fun log(msg: String) {
        val logMsg = "log [$callerClassName.$callerMethodName] > $msg"

        if (enabled) {
            Log.d(TAG, logMsg)
        }

        // The listener receives the bare message, without the level and caller prefix used for
        // logcat.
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

        // onError fires only when a throwable is given; an error without one reaches logcat but
        // not the listener.
        throwable?.let {
            listener?.onError(msg, it)
        }
    }

    // Frame 4 is the code that called the public logging method, or the default-argument bridge
    // of warning or error when the throwable is left out; the caller is then one frame further.
    private fun callerFrame(stackTrace: Array<StackTraceElement>) =
        if (stackTrace[4].methodName.endsWith("\$default")) stackTrace[5] else stackTrace[4]

    private val callerClassName: String
        get() {
            val stackTrace = Thread.currentThread().stackTrace
            // Keeps only the simple class name: "com.calbevo.sdk.Foo" becomes "Foo". Adding a
            // wrapper between a public method and this getter shifts the frame index.
            return callerFrame(stackTrace).className.replaceBeforeLast(".", "").replace(".", "")
        }

    private val callerMethodName: String
        get() {
            val stackTrace = Thread.currentThread().stackTrace
            return callerFrame(stackTrace).methodName
        }
}
