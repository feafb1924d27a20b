/*
 * Keeps a decimated window of the latest samples and writes them, rescaled to the range -1 to 1,
 * into a fixed FloatBuffer for drawing.
 */
package com.calbevo.sdk.display

import java.nio.FloatBuffer

internal class SampleBuffer : DataSource {

    private val windowSize = 2000
    private val bufferSize = 200
    private var sampleCount = 0

    private val samples = ArrayList<Float>()
    override val buffer: FloatBuffer = FloatBuffer.allocate(bufferSize)

    fun addSample(value: Float) {
        sampleCount++
        if (sampleCount % (windowSize / bufferSize) == 0)
            samples.add(value)
        if (samples.size > bufferSize)
            samples.removeAt(0)
    }

    fun clear() {
        sampleCount = 0
        buffer.clear()
        // Zeroes the old values, so none is drawn past the new samples.
        repeat(bufferSize) { buffer.put(it, 0f) }
        samples.clear()
    }

    /**
     * Maps min to -1 and max to 1. For example, the samples [2, 4, 6] become [-1, 0, 1]. If the
     * list is empty, nothing is written.
     */
    fun normalize() {
        val maxValue = samples.maxOrNull() ?: 0f
        val minValue = samples.minOrNull() ?: 0f
        val newMax = 1
        val newMin = -1

        val delta: Float = maxValue - minValue
        if (delta != 0.0f) {
            for (i in samples.indices)
                buffer.put(i, ((newMax - newMin) * (samples[i] - minValue) / delta + newMin))
        } else {
            for (i in samples.indices)
                // When all samples are equal, delta is zero, so each value maps to -1.
                buffer.put(i, ((newMax - newMin) * (samples[i] - minValue) / 1.0f + newMin))
        }
    }

}
