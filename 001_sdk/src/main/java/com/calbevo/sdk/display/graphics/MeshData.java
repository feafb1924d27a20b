/*
 * Describes one mesh already in GL buffers: entry i of the id and size arrays feeds vertex
 * attribute i, and count vertices are drawn.
 */
package com.calbevo.sdk.display.graphics;

import android.opengl.GLES20;

public class MeshData {
    private int drawMode;
    private int[] bufferIds; // Array of attribute buffers' Ids
    /**
     * Gives the floats per vertex for each buffer, such as 3 for positions or 1 for a chart value,
     * and ShapeRenderer derives the stride from it.
     */
    private int[] attribSizes;
    private int count; // Count of vertices

    public MeshData(int pDrawMode, int[] pBufferIds, int[] pAttribSizes, int pCount) {
        bufferIds = pBufferIds;
        attribSizes = pAttribSizes;
        count = pCount;
        drawMode = GLES20.GL_LINE_STRIP;
    }

    public int getBufferCount() {
        return bufferIds.length;
    }

    public int getBufferId(int i) {
        return bufferIds[i];
    }

    public int getAttribSize(int i) {
        return attribSizes[i];
    }

    public int getCount() {
        return count;
    }

    public int getDrawMode() {
        return drawMode;
    }
}
