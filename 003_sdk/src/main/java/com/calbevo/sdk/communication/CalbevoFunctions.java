/*
 * Names the measurement and status channels that the SDK refers to.
 */
package com.calbevo.sdk.communication;

import android.support.annotation.Keep;

@Keep
public enum CalbevoFunctions {

    ECG,
    RESPIRATION,
    TEMPERATURE,
    MOTION, BATTERY
}
