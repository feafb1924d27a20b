/*
 * Pairs a mesh with a style, a position and a scale for ShapeRenderer. The position is kept as
 * passed. The scale is owned by the shape, starts at (1, 1, 1) and is changed in place.
 */
package com.calbevo.sdk.display.graphics;

import com.calbevo.sdk.display.math.Vector3;

public class Shape {

    private MeshData mesh;
    private RenderStyle style;
    private Vector3 position;
    private Vector3 scale;

    public Shape(MeshData mesh, RenderStyle style, Vector3 position) {
        this.mesh = mesh;
        this.style = style;
        this.position = position;

        scale = new Vector3(1.0f, 1.0f, 1.0f);
    }

    public MeshData getMesh() {
        return mesh;
    }

    public RenderStyle getStyle() {
        return style;
    }

    public Vector3 getPosition() {
        return position;
    }

    public Vector3 getScale() {
        return scale;
    }

    public void setScale(float x, float y, float z) {
        scale.set(x, y, z);
    }

    public void update(double deltaTime) {

    }

    /**
     * ShapeRenderer calls this right after the shape's mesh is drawn, and it is empty here so
     * subclasses can add work.
     */
    public void onRender(ShapeRenderer renderer) {

    }
}
