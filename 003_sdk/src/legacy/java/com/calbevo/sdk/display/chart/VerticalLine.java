package com.calbevo.sdk.display.chart;

import com.calbevo.sdk.display.chart.vecmath.Vector3;

/**
 * A line two units high starting at y = -1, placed at the x given by offset.
 */
public class VerticalLine extends Drawable {
    public VerticalLine(MeshFactory factory, Style style, float offset) {
        super (factory.createVerticalLine(2), style, new Vector3(offset, -1, 0));
    }
}
