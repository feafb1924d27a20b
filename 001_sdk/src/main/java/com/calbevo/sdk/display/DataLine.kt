/*
 * Draws a data line whose GPU vertex data is replaced on every frame from the buffer of its
 * DataSource.
 */
package com.calbevo.sdk.display

import com.calbevo.sdk.display.graphics.BufferedChartObject
import com.calbevo.sdk.display.graphics.ChartFactory
import com.calbevo.sdk.display.graphics.RenderStyle

class DataLine(factory: ChartFactory, material: RenderStyle, pointCount: Int, offset: Float, private val dataSource: DataSource): BufferedChartObject(factory, material, pointCount, offset) {

    init {
        setScale(1f, 0.5f, 1f)
    }

    override fun update(deltaTime: Double) {
        val buffer = dataSource.buffer
        // A null buffer skips the upload, so the last uploaded data stays on screen.
        if (buffer != null) {
            uploadData(buffer)
        }
    }
}
