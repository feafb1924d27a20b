package com.calbevo.sdk.display.graphics;

import com.calbevo.sdk.display.math.Vector4;

public class RenderStyle {
    private Vector4 color;
    private int index;

    /**
     * The index is used by ShapeRenderer as the GL program handle for this style.
     */
    public RenderStyle(Vector4 color0, int index0) {
        color = color0;
        index = index0;
    }

    Vector4 getColor() {
        return color;
    }

    int getIndex() {
        return index;
    }
}
