/*
 * Draws a line from a DataSource: each update uploads the source's current float buffer as the
 * mesh's vertex data.
 */
package com.calbevo.sdk.display

import com.calbevo.sdk.display.gl.BufferedMesh
import com.calbevo.sdk.display.gl.GeometryFactory
import com.calbevo.sdk.display.gl.Material

class DataSourceLine constructor(
        factory: GeometryFactory,
        material: Material,
        segments: Int,
        offsetY: Float,
        private val dataSource: DataSource) :
        BufferedMesh(factory, material, segments, offsetY)
{
    init
    {
        setScale(1.0f, 0.5f, 1.0f)
    }

    override fun update(deltaTime: Double)
    {
        val buffer = dataSource.buffer
        // A null buffer skips the upload, so the mesh keeps whatever vertex data it last received.
        buffer?.let {
            super.uploadData(buffer)
        }
    }
}
