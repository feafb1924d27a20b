/*
 * Maps each incoming sample to one output value, once per call.
 */
package com.calbevo.sdk.algorithms;

import android.support.annotation.Keep;

@Keep
public interface IFilter {

    double processSample(double sample);
}
