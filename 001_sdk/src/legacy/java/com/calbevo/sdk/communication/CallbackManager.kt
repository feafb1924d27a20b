/*
 * Lets the app pass its Activity results to the SDK. Only request code 77 (Bluetooth enable) and
 * 78 (location permission) reach CalbevoSDK, and all other codes are ignored.
 */
package com.calbevo.sdk.communication

import android.app.Activity
import android.content.Intent

import androidx.annotation.Keep

class CallbackManager internal constructor(private val sdk: CalbevoSDK) {
    @Keep
    fun onActivityResult(currentActivity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 77) {
            // A null activity drops the result.
            if (currentActivity == null) return
            sdk.onBluetoothActivityResult(currentActivity, resultCode)
        }
    }

    @Keep
    fun onRequestPermissionsResult(currentActivity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 78) {
            sdk.onPermissionsResult(currentActivity, permissions, grantResults)
        }
    }
}
