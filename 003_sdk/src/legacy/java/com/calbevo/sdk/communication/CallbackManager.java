/*
 * Routes activity results back to the shared CentralManager. The host activity forwards its
 * onActivityResult and onRequestPermissionsResult calls here, and only results carrying this
 * class's fixed request codes are passed on; every other code is ignored.
 */
package com.calbevo.sdk.communication;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Keep;

public class CallbackManager {

    private final CentralManager centralManager;

    public CallbackManager(final CentralManager centralManager) {
        this.centralManager = centralManager;
    }

    /**
     * The result code is passed through unchanged, so interpreting it is left to CentralManager.
     */
    @Keep
    public void onActivityResult(final Activity activity, final int requestCode, int resultCode, final Intent data) {
        // request code used when asking to enable Bluetooth
        if (requestCode == 77) {
            centralManager.handleBluetoothEnableResult(activity, resultCode);
        }
    }

    @Keep
    public void onRequestPermissionsResult(final Activity activity, int requestCode, final String[] permissions, final int[] grantResults) {
        // request code used when asking for permissions
        if (requestCode == 78) {
            centralManager.handlePermissionsResult(activity, permissions, grantResults);
        }
    }
}
