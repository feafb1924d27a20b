/*
 * Connects a chart mesh to a DataSource and re-uploads that source's buffer on every scene update.
 */
package com.calbevo.sdk.display

import com.calbevo.sdk.display.chart.ChartDrawable
import com.calbevo.sdk.display.chart.MeshFactory
import com.calbevo.sdk.display.chart.Style

internal class WaveformSeries(
    factory: MeshFactory,
    material: Style,
    sampleCount: Int,
    offset: Float,
    private val dataSource: DataSource
) : ChartDrawable(factory, material, sampleCount, offset) {

    init {
        // Halves the scale on the second axis, while the other two axes are left unchanged.
        setScale(1.0f, 0.5f, 1.0f)
    }

    override fun update(dt: Double) {
        // If the buffer is null, nothing is uploaded and the mesh keeps its earlier data.
        dataSource.buffer?.let { uploadData(it) }
    }
}
