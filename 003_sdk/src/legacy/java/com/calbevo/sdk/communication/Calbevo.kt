/*
 * Wraps one peripheral, runs its raw sensor callbacks through a native signal processor and
 * forwards the results to a client delegate. connect must come first: it stores the delegate,
 * creates a processor through the factory singleton and registers this object as that processor's
 * workout listener, whose jump, push-up and sit-up events are passed straight on. After that it
 * becomes the peripheral's delegate. Heart and respiration rates come from the shared
 * analysisData, which is refreshed after each ECG sample, so respiration reports the rate from the
 * latest ECG analysis.
 */
package com.calbevo.sdk.communication

import android.support.annotation.Keep

import com.calbevo.sdk.algorithms.AnalysisData
import com.calbevo.sdk.algorithms.IWorkoutListener
import com.calbevo.sdk.algorithms.NativeObjectFactory
import com.calbevo.sdk.algorithms.NativeSignalProcessor
import kotlin.math.min

class Calbevo(private var peripheral: CalbevoPeripheral) : IWorkoutListener, CalbevoPeripheralDelegate {
    private var delegate: CalbevoDelegate? = null
    /**
     * Placeholder reported as heart rate -1 until the first ECG sample has been analysed.
     */
    private var analysisData: AnalysisData = AnalysisData(-1, (-1).toByte())
    /**
     * Last lead-off result; only a change fires calbevoPositioned.
     */
    private var positioned = false
    private var signalProcessor: NativeSignalProcessor? = null

    @Keep
    fun connect(delegate: CalbevoDelegate) {
        this.delegate = delegate
        // If the factory returns null, processor calls below fall back to 0 or false.
        signalProcessor = NativeObjectFactory.getOrCreateInstance()?.createSignalProcessor()
        signalProcessor?.startWorkout(this)
        // Registered after the processor is set up, so peripheral callbacks find it in place.
        peripheral.setDelegate(this)
    }

    @Keep
    fun disconnect() {
        peripheral.disconnect()
    }

    @Keep
    fun rxSpeed(): Float {
        return peripheral.rxSpeed()
    }

    @Keep
    fun address(): String {
        return peripheral.device.address
    }

    override fun didDisconnectPeripheral() {
        delegate?.didDisconnectCalbevo()
    }

    override fun didReceiveTemperature(objectTemperature: Float, ambientTemperature: Float) {
        val temperature = signalProcessor?.computeBodyTemperature(objectTemperature, ambientTemperature) ?: 0f
        delegate?.didReceiveTemperature(objectTemperature, ambientTemperature, temperature)
    }

    override fun didConnectPeripheral() {
        delegate?.didConnectCalbevo()
    }

    override fun didReceiveECG(value: Float) {
        updatePositionState(value)
        // The heart rate sent is from the previous analysis; the refresh happens after forwarding.
        delegate?.didReceiveECG(signalProcessor?.processEcgSample(value) ?: 0f, analysisData.heartRate)
        analysisData = signalProcessor?.analyseSignal() ?: analysisData
    }

    override fun didReceiveRespiration(value: Float) {
        val respirationSample = signalProcessor?.processRespirationSample(value) ?: 0f
        // Caps the rate at 120 and reports 120 as -1: a rate of 18 stays 18, a rate of 120 becomes
        // -1.
        var respirationRate: Int = min(120, analysisData.respirationRate.toInt())
        if (respirationRate == 120) {
            respirationRate = -1
        }
        delegate?.didReceiveRespiration(respirationSample, respirationRate.toByte())
    }

    override fun didReceiveBatteryStatus(soc: Float) {
        delegate?.didReceiveBatteryStatus(soc)
    }

    override fun didReceiveIMUValues(qw: Float, qx: Float, qy: Float, qz: Float, ax: Float, ay: Float, az:Float) {
        signalProcessor?.processImu(qw, qx, qy, qz, ax, ay, az)
        delegate?.onMotionReceived(qw, qx, qy, qz, ax, ay, az)
    }

    private fun updatePositionState(value: Float) {
        val isPositioned: Boolean = signalProcessor?.isLeadoffDetected(value) ?: false
        if (positioned != isPositioned) {
            // Inverted: a detected lead-off reports false, meaning not positioned correctly.
            delegate?.calbevoPositioned(!isPositioned)
            positioned = isPositioned
        }
    }

    override fun onJump() {
        delegate?.onJump()
    }

    override fun onPushUp() {
        delegate?.onPushUp()
    }

    override fun onSitUp() {
        delegate?.onSitUp()
    }
}
