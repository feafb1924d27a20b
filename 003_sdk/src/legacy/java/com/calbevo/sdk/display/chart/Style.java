package com.calbevo.sdk.display.chart;

import com.calbevo.sdk.display.chart.vecmath.Vector4;

/**
 * Renderer passes the program to useProgram as the GL program handle.
 */
public class Style {
    private Vector4 color;
    private int program;

    public Style(Vector4 color, int program) {
        this.color = color;
        this.program = program;
    }

    Vector4 getColor() { return color; }

    int getProgram() { return program; }
}
