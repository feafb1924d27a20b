/*
 * Loads the native library when the class is first initialised and hands out one lazily created,
 * synchronised instance. createSignalProcessor wraps a new native handle in a
 * NativeSignalProcessor.
 */
package com.calbevo.sdk.algorithms

import android.support.annotation.Keep

class NativeObjectFactory {

    fun createSignalProcessor(): NativeSignalProcessor {
        return NativeSignalProcessor(newSignalProcessor())
    }

    @Keep
    private external fun newSignalProcessor(): Long

    companion object {
        init {
            System.loadLibrary("calbevo")
        }

        private var instance: NativeObjectFactory? = null

        @Synchronized
        fun getOrCreateInstance(): NativeObjectFactory? {
            if (instance == null) {
                instance = NativeObjectFactory()
            }
            return instance
        }
    }

}
