/*
 * Keeps a thinned history of float samples and rescales it into a fixed 200-value buffer for
 * drawing.
 */
package com.calbevo.sdk.display

import java.nio.FloatBuffer

class SampleSeries : DataSource {
    private val maxSampleSize: Int = 2000
    private val renderSampleSize: Int = 200
    private var sampleCount = 0
    override val buffer: FloatBuffer
    private val samples = mutableListOf<Float>()

    init {
        buffer = FloatBuffer.allocate(renderSampleSize)
    }

    fun addSample(sample: Float) {
        sampleCount += 1
        // 2000 / 200 keeps every 10th sample (the 10th, the 20th and so on); the count keeps
        // running past the cap and resets only in clear.
        if (sampleCount % (maxSampleSize / renderSampleSize) == 0) {
            samples.add(sample)
        }

        // Caps the history at 200 by dropping the oldest sample, so the line scrolls.
        if (samples.size > renderSampleSize) {
            samples.removeAt(0)
        }
    }

    fun clear() {
        sampleCount = 0
        buffer.clear()
        // Zeroes the old values, so none is drawn past the new samples.
        repeat(renderSampleSize) { buffer.put(it, 0f) }
        samples.clear()
    }

    fun fillBuffer(maxValue: Float = 1.0f, minValue: Float = -1.0f) {
        val sampleMaxValue = samples.maxOrNull() ?: 0.0f
        val sampleMinValue = samples.minOrNull() ?: 0.0f
        var sampleWidth = sampleMaxValue - sampleMinValue

        if (sampleWidth == 0.0f) {
            sampleWidth = 1.0f
        }

        val range = maxValue - minValue

        for (i in 0 until samples.size) {
            // Maps the sample range onto [minValue, maxValue]: with samples 2..6 and the defaults,
            // 4 gives (4-2)*2/4-1 = 0. When all samples are equal, the width becomes 1 and every
            // sample maps to minValue.
            val dataValue = (samples[i] - sampleMinValue) * range / sampleWidth + minValue
            buffer.put(i, dataValue)
        }
    }
}
