/*
 * Creates GPU vertex buffers for the chart and for straight lines and wraps them in Mesh objects
 * that Renderer draws as line strips. Each builder fills a direct float buffer, generates GL
 * buffer names, uploads the data and points vertex attributes at it; buffer i always feeds
 * attribute i. GL calls are made directly, so every method needs a current GL context on the
 * calling thread, and pending GL errors are printed before each build.
 */
package com.calbevo.sdk.display.chart;

import android.opengl.GLES20;

import com.calbevo.sdk.display.chart.vecmath.Vector3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class MeshFactory {
	private void prepare() {

	}

    /**
     * Direct buffer in native byte order, as GL uploads need; capacity is counted in floats, so 4
     * bytes are reserved per float.
     */
    private FloatBuffer allocateFloatBuffer(int capacity) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(capacity * 4);
        buffer.order(ByteOrder.nativeOrder());
        return buffer.asFloatBuffer();
    }

	/**
	 * Builds a two-buffer mesh: buffer 0 holds evenly spaced x positions and buffer 1 holds one
	 * placeholder value per point, which ChartDrawable.uploadData later replaces.
	 */
	public Mesh createChart(int numDataPoints) {
		prepare();
		checkGlError("createChart");

		int handle = 0;
		int[] buffers = {0, 0};
		int componentCounts[] = {3, 1};

		// With numDataPoints of 0, deltaX becomes infinity but neither loop runs, so both buffers
		// end up empty.
		int count = numDataPoints;

		// allocating a vertex position buffer
		float deltaX = 2.0f / numDataPoints;

		FloatBuffer vertexBuffer = allocateFloatBuffer(count * componentCounts[0]);

		for (int i = 0; i < count; i++) {
            // With 100 points deltaX is 0.02, so x runs 0, 0.02, ... 1.98, stopping one step short
            // of 2.
            vertexBuffer.put(deltaX * i);
            vertexBuffer.put(0.0f);
            vertexBuffer.put(0.0f);
		}

		// Rewind so the upload reads from the first float rather than from where the puts stopped.
		vertexBuffer.rewind();
        System.out.println("Generated " + count + " points");


		// GL writes the two generated buffer names into this IntBuffer.
		IntBuffer buffernames = IntBuffer.allocate(2);
		GLES20.glGenBuffers(2, buffernames);
		buffers[0] = buffernames.get(0);
		buffers[1] = buffernames.get(1);

		// vertex positions
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        // each float has 4 bytes
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
		// Renderer.drawMesh binds and points every buffer again before drawing, so this setup only
		// fixes the state left bound after creation.
		GLES20.glEnableVertexAttribArray(0);
		// 3 float attributes per vertex, gap of 3*4, offset = 0
		GLES20.glVertexAttribPointer(0, componentCounts[0], GLES20.GL_FLOAT, false, componentCounts[0] * 4, 0);

		// allocating a chart buffer
		FloatBuffer aData = allocateFloatBuffer(count * componentCounts[1]);

		for (int i = 0; i < count; i++) {
			// Half of sin(i / 10) keeps the first values within [-0.5, 0.5]; for example i = 5
			// gives sin(0.5) / 2, about 0.24.
			aData.put((float)(Math.sin(i / 10.0) / 2.0));
		}

		aData.rewind();

		// chart in the GPU
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
        // each float has 4 bytes
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, aData.capacity() * 4, aData, GLES20.GL_STREAM_DRAW);
		GLES20.glEnableVertexAttribArray(1);
		// 1 float attribute per vertex, gap of 1*4, offset = 0
		GLES20.glVertexAttribPointer(1, componentCounts[1], GLES20.GL_FLOAT, false, componentCounts[1] * 4, 0);


        System.out.println("Generated raw data");

		// The handle stays 0, and Mesh sets its mode to line strip.
		return new Mesh(handle, buffers, componentCounts, count);
	}

    /**
     * Uploads the two xyz endpoints into one static buffer bound to attribute 0, giving a
     * two-vertex mesh.
     */
    private Mesh makeLine (Vector3 start, Vector3 end) {
        prepare();
        checkGlError("makeLine");

        int handle = 0;
        int[] buffers = {0};
        int componentCounts[] = {3};

        int count = 2;

        FloatBuffer aData = allocateFloatBuffer(count * componentCounts[0]);

        // data written per-buffer
        aData.put(start.getX());
        aData.put(start.getY());
        aData.put(start.getZ());

        aData.put(end.getX());
        aData.put(end.getY());
        aData.put(end.getZ());

        aData.rewind();

        IntBuffer buffernames = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, buffernames);
        buffers[0] = buffernames.get(0);

        // vertex positions
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        // each float has 4 bytes
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, aData.capacity() * 4, aData, GLES20.GL_STATIC_DRAW);
        GLES20.glEnableVertexAttribArray(0);
        // 3 float attributes per vertex, gap of 3*4, offset = 0
        GLES20.glVertexAttribPointer(0, componentCounts[0], GLES20.GL_FLOAT, false, componentCounts[0] * 4, 0);

        return new Mesh(handle, buffers, componentCounts, count);
	}

	/**
	 * Line from the origin along +x, width units long; the drawable's position moves it into
	 * place.
	 */
	public Mesh createHorizontalLine(float width) {
        prepare();
        checkGlError("createHorizontalLine");

		return makeLine(new Vector3(0,0,0), new Vector3(width,0,0));
	}

	/**
	 * Line from the origin along +y, height units long; the drawable's position moves it into
	 * place.
	 */
	public Mesh createVerticalLine(float height) {
        prepare();
        checkGlError("createVerticalLine");

        return makeLine(new Vector3(0,0,0), new Vector3(0,height,0));
	}

    /**
     * Reads one pending GL error flag, which also clears it, and prints it tagged with the
     * operation name without throwing.
     */
    private void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != 0) {
            System.out.println("Last GL error(" + op + "): " + String.format("0x%4X", error));
        }
    }
}
