/*
 * A SceneNode built from a factory-made mesh of the given segment count, placed at x = -1 and the
 * given y, whose vertex data callers replace wholesale from a FloatBuffer.
 */
package com.calbevo.sdk.display.gl

import android.opengl.GLES20
import com.calbevo.sdk.display.gl.types.Vector3
import java.nio.FloatBuffer

open class BufferedMesh constructor(
        factory: GeometryFactory,
        material: Material,
        segments: Int,
        offsetY: Float) : SceneNode(factory.createMesh(segments),
        material,
        Vector3(-1.0f, offsetY, 0.0f))
{

    /**
     * The mesh's buffer at index 1 is looked up once; every uploadData call binds and refills it.
     */
    private val vertexBuffer = mesh.getBuffer(1)

    fun uploadData(dataBuffer: FloatBuffer)
    {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
        // The size uses capacity, not remaining, so a 200-float buffer sends 800 bytes, and the GL
        // storage is reallocated on each call.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                dataBuffer.capacity() * Float.SIZE_BYTES,
                dataBuffer,
                GLES20.GL_STREAM_DRAW)

        val err = GLES20.glGetError()
        if (err != GLES20.GL_NO_ERROR)
        {
            println("GL Error: $err")
        }
    }
}
