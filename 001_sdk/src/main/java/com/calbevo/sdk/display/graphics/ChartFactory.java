package com.calbevo.sdk.display.graphics;

import android.opengl.GLES20;

import com.calbevo.sdk.display.math.Vector3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ChartFactory {
    private void prepare() {
    }

    /**
     * Direct memory in native byte order is required for glBufferData to read the floats; size is
     * in floats, so 6 floats take 24 bytes.
     */
    private FloatBuffer allocateFloatBuffer(int size) {
        // Create a FloatBuffer, allocating the memory it needs and then casting the DirectByteBuffer
        // that is returned to a FloatBuffer, enabling us to add the float points later
        ByteBuffer bbc = ByteBuffer.allocateDirect(size * (Float.SIZE / 8));
        bbc.order(ByteOrder.nativeOrder());
        return bbc.asFloatBuffer();
    }

    /**
     * Creates a line.
     */
    private MeshData createLine(Vector3 start, Vector3 end) {
        // Reports any GL error left over from earlier calls, labelled with this operation, without
        // clearing more than one.
        prepare();
        checkGlError("makeLine");
        int[] bufferIds = {0};
        FloatBuffer vertices = allocateFloatBuffer(6);

        final int floatSize = 3;

        // generate our vertices
        vertices.put(start.getX());
        vertices.put(start.getY());
        vertices.put(start.getZ());

        // add endpoint
        vertices.put(end.getX());
        vertices.put(end.getY());
        vertices.put(end.getZ());

        // Resets the position to 0 so GL reads the buffer from the first vertex instead of from
        // the end.
        vertices.rewind();

        IntBuffer buffers = IntBuffer.allocate(1);

        GLES20.glGenBuffers(1, buffers);

        // buffers.get(0) is now the handle to our opengl memory

        bufferIds[0] = buffers.get(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);

        // Uploads the whole buffer by capacity: 6 floats x 4 bytes = 48 bytes for two xyz points.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, (vertices.capacity() * (Float.SIZE / 8)), vertices, GLES20.GL_STATIC_DRAW);
        GLES20.glEnableVertexAttribArray(0);
        // Attribute 0 holds xyz positions with a stride of 12 bytes; ShapeRenderer rebinds this
        // per draw.
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, (Float.SIZE / 8) * 3, 0);

        return new MeshData(
                0,
                bufferIds,
                new int[] {floatSize},
                2);
    }

    /**
     * Logs only the first queued error; glGetError returns one error per call.
     */
    private void checkGlError(String op) {
        int error;
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            System.out.println("Last GL error(" + op + "): " + String.format("0x%4X", error));
        }
    }

    /**
     * Creates a chart mesh with data.
     */
    public MeshData createChart(int steps) {
        prepare();
        checkGlError("createChart");

        int[] bufferIds = {0, 0};

        // Spreads x from 0 toward 2 in equal steps; for steps = 200, step is 0.01 and the last x
        // is 1.99. steps must be positive, otherwise the division gives infinity or NaN.
        float step = 2.0f / steps;

        // 3 floats (x, y, z) per step
        FloatBuffer vertices = allocateFloatBuffer(steps * 3);

        final int floatSize = 3;

        // generate our vertices
        for (int i = 0; i < steps; i++) {
            vertices.put(i * step);
            vertices.put(0.0f);
            vertices.put(0.0f);
        }

        vertices.rewind();
        System.out.println("Generated " + steps + " points");

        // the vertex buffer is ready, so we send that into the graphics card
        IntBuffer buffers = IntBuffer.allocate(2);

        GLES20.glGenBuffers(2, buffers);

        // buffers.get(0) is now the handle to our opengl memory, and buffers.get(1) holds the raw data

        bufferIds[0] = buffers.get(0);
        bufferIds[1] = buffers.get(1);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);

        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, (vertices.capacity() * (Float.SIZE / 8)), vertices, GLES20.GL_STATIC_DRAW);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, (Float.SIZE / 8) * 3, 0);

        // put some data into the second buffer
        FloatBuffer data = allocateFloatBuffer(steps);
        for (int i = 0; i < steps; i++) {
            // Fills the second buffer with sample values: sin(i/10)/2, so they stay within -0.5 to
            // 0.5.
            data.put((float)(Math.sin(i / 10.0) / 2.0)); // put just one float per point
        }

        data.rewind();

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[1]);
        // GL_STREAM_DRAW is used because this buffer holds the values that may be replaced often,
        // unlike the static positions.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, (data.capacity() * (Float.SIZE / 8)), data, GLES20.GL_STREAM_DRAW);
        GLES20.glEnableVertexAttribArray(1);
        // Attribute 1 is one float per vertex with a stride of 4 bytes, and its index matches its
        // buffer index in MeshData.
        GLES20.glVertexAttribPointer(1, 1, GLES20.GL_FLOAT, false, (Float.SIZE / 8), 0);

        System.out.println("Generated raw data");

        return new MeshData(
                0,
                bufferIds,
                new int[] {floatSize, 1},
                steps);
    }

    public MeshData createHorizontalLine(float length) {
        prepare();
        checkGlError("createHorizontalLine");

        return createLine(
                new Vector3(0, 0, 0),
                new Vector3(length, 0, 0));
    }

    public MeshData createVerticalLine(float length) {
        prepare();
        checkGlError("createVerticalLine");

        return createLine(
                new Vector3(0, 0, 0),
                new Vector3(0, length, 0));
    }
}
