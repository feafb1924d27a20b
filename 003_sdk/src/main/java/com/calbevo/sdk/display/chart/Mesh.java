/*
 * Describes GPU vertex data for Renderer: buffer i pairs with componentCounts[i] and is bound to
 * vertex attribute i, count vertices are drawn, and the mode is always line strip.
 */
package com.calbevo.sdk.display.chart;

import android.opengl.GLES20;

public class Mesh {
	private int handle;
	private int[] buffers; // storage buffers inside gpu
	private int[] componentCounts; // how many components one vertex has
	private int count; // how many vertices
	private int mode;

	/**
	 * The arrays are stored by reference, and componentCounts needs at least as many entries as
	 * buffers, because drawMesh reads one count per buffer.
	 */
	public Mesh(int handle, int[] buffers, int[] componentCounts, int count) {
		this.handle = handle;
		this.buffers = buffers;
		this.componentCounts = componentCounts;
		this.count = count;

		mode = GLES20.GL_LINE_STRIP;
	}

	public int getBufferCount() { return buffers.length; }
	public int getBuffer(int index) {return buffers[index]; }
	public int getComponentCount(int index) { return componentCounts[index];}
	public int getCount() { return count; }
	public int getMode() { return mode; }
}
