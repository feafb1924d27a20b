/*
 * Declares callbacks for data a Calbevo stored earlier and replays during synchronization, each
 * with its original timestamp, plus changes of SyncState.
 */
package com.calbevo.sdk.communication

import androidx.annotation.Keep

@Keep
interface CalbevoSynchronizationDelegate {
    fun syncStateDidChange(calbevo: ICalbevo, state: SyncState)

    fun didReceivePastECG(calbevo: ICalbevo, timestamp: Long, values: FloatArray)

    fun didReceivePastRespiration(calbevo: ICalbevo, timestamp: Long, values: FloatArray)

    fun didReceivePastSkinTemperature(calbevo: ICalbevo, timestamp: Long, value: Float)

    fun didReceivePastHeartRate(calbevo: ICalbevo, timestamp: Long, hrv: IntArray, heartRate: Int)

    /**
     * Reports the unsynchronized size as a plain Int with no timestamp.
     */
    fun didReceiveUnsynchronizedSize(calbevo: ICalbevo, unsynchronizedSize: Int)

    fun didReceivePastRespirationRate(calbevo: ICalbevo, timestamp: Long, value: Int)

    fun didReceivePastActivity(calbevo: ICalbevo, timestamp: Long, activity: ActivityType)

    fun didReceivePastSteps(calbevo: ICalbevo, timestamp: Long, value: Long)
}
