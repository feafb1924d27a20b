/*
 * Lists the ECG filtering modes, each with an integer code.
 */
package com.calbevo.sdk.communication

import androidx.annotation.Keep

@Keep
public enum class ECGFiltrationMethod(val value: Int) {
    normal(0),
    aggresive(1);
}
