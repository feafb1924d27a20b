/*
 * A chart shape placed at x -1 and the given vertical offset; its vertex buffer, taken from its
 * mesh, is refilled from a FloatBuffer.
 */
package com.calbevo.sdk.display.graphics

import android.opengl.GLES20
import com.calbevo.sdk.display.math.Vector3
import java.nio.FloatBuffer

open class BufferedChartObject(factory: ChartFactory, material: RenderStyle, pointCount: Int, offset: Float): Shape(factory.createChart(pointCount), material, Vector3(-1.0f, offset, 0.0f)) {
    private val vbo: Int

    init {
        vbo = mesh.getBufferId(1)
    }

    fun uploadData(dataBuffer: FloatBuffer) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        // The size comes from capacity, not position or limit, so each call sends the whole buffer
        // and replaces the buffer store; this needs a current GL context.
        val dataSize = dataBuffer.capacity() * Float.SIZE_BYTES
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, dataSize, dataBuffer, GLES20.GL_STREAM_DRAW)
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            println("GL Error: $error")
        }
    }
}
