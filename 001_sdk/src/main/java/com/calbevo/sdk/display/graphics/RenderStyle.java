package com.calbevo.sdk.display.graphics;

import com.calbevo.sdk.display.math.Vector4;

public class RenderStyle {
    private Vector4 color;
    private int program;

    /**
     * ShapeRenderer uses the program as the GL program handle for this style.
     */
    public RenderStyle(Vector4 color, int program) {
        this.color = color;
        this.program = program;
    }

    Vector4 getColor() {
        return color;
    }

    int getProgram() {
        return program;
    }
}
