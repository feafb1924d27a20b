/*
 * Pairs a Mesh with a Style, a position and a scale, which the Renderer reads to set its uniforms
 * for each draw. The scale starts at 1 on every axis, and subclasses may override the update and
 * render hooks, which do nothing here.
 */
package com.calbevo.sdk.display.chart;

import com.calbevo.sdk.display.chart.vecmath.Vector3;

public class Drawable {
    private Mesh mesh;
    private Style style;

    private Vector3 position;
    private Vector3 scale;

    public Drawable(Mesh mesh, Style style, Vector3 position) {
        this.mesh = mesh;
        this.style = style;
        this.position = position;
        this.scale = new Vector3(1, 1, 1);
    }

    public Mesh getMesh() { return mesh; }
    public Style getStyle() { return style; }
    public Vector3 getPosition() { return position; }
    public Vector3 getScale() { return scale; }
    /**
     * Changes the existing scale vector in place instead of replacing it.
     */
    public void setScale(float x, float y, float z) { scale.set(x, y, z); }

    public void update(double deltaTime) {
    }

    public void render(Renderer renderer) {
    }
}
