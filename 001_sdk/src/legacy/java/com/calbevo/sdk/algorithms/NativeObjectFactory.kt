package com.calbevo.sdk.algorithms

import androidx.annotation.Keep

object NativeObjectFactory {
    /**
     * Runs once, on first access, so the native library is loaded before newCalbevoSDK is called.
     */
    init {
        // Load the native SDK library.
        System.loadLibrary("calbevo")
    }

    @Keep
    private external fun newCalbevoSDK(): Long

    /**
     * Returns an opaque native handle as a Long.
     */
    fun createCalbevoSDK(): Long {
        return newCalbevoSDK()
    }
}
