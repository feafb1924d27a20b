/*
 * Receives one callback per recognized sit-up, jump or push-up.
 */
package com.calbevo.sdk.algorithms;

import android.support.annotation.Keep;

@Keep
public interface IWorkoutListener {

    @Keep
    void onSitUp();

    @Keep
    void onJump();
    
    @Keep
    void onPushUp();
}
