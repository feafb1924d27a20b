package com.calbevo.sdk.display.chart;

import com.calbevo.sdk.display.chart.vecmath.Vector4;

/**
 * The thickness value is passed to useProgram by Renderer, so it acts as a program handle.
 */
public class Style {
    private Vector4 color;
    private int thickness;

    public Style(Vector4 color, int thickness) {
        this.color = color;
        this.thickness = thickness;
    }

    Vector4 getColor() { return color; }

    int getThickness() { return thickness; }
}
