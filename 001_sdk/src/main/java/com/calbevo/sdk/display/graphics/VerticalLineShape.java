package com.calbevo.sdk.display.graphics;

import com.calbevo.sdk.display.math.Vector3;

public class VerticalLineShape extends Shape {
    public VerticalLineShape(ChartFactory chartFactory, RenderStyle style, float s) {
        // Starts at y = -1 with a length of 2, so the line spans the full clip-space height at x =
        // s.
        super(chartFactory.createVerticalLine(2.0f), style, new Vector3(s, -1, 0));
    }
}
