/*
 * Draws the chart line: its mesh comes from MeshFactory.createChart and is placed at the left edge
 * (x = -1) with a vertical offset, and callers replace the per-point values by calling uploadData
 * with new samples.
 */
package com.calbevo.sdk.display.chart;

import android.opengl.GLES20;

import com.calbevo.sdk.display.chart.vecmath.Vector3;

import java.nio.FloatBuffer;

public class ChartDrawable extends Drawable {
    int buffer;

    public ChartDrawable(MeshFactory factory, Style style, int numDataPoints, float offset) {
        super(factory.createChart(numDataPoints), style, new Vector3(-1, offset, 0));
        // Index 1 is the one-float-per-point value buffer, and index 0 keeps the fixed x
        // positions.
        buffer = getMesh().getBuffer(1);
    }

    public void uploadData(FloatBuffer buffer) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.buffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * Float.BYTES, buffer, GLES20.GL_STREAM_DRAW);

        // A GL error is only printed, and the method returns normally either way.
        int e = GLES20.glGetError();
        if (e != GLES20.GL_NO_ERROR) {
            System.out.println("GL BufferData error: " + String.format("0x%04X", e));
        }
    }
}
