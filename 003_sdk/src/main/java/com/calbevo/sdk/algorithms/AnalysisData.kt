/*
 * Holds heart rate and respiration rate returned by native analysis.
 */
package com.calbevo.sdk.algorithms

import android.support.annotation.Keep

@Keep
class AnalysisData(val heartRate: Int, val respirationRate: Byte)
