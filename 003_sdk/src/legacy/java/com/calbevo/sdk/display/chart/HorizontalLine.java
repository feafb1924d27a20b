/*
 * Drawable for a horizontal line of length 2 starting at x = -1 at the given vertical offset.
 */
package com.calbevo.sdk.display.chart;

import com.calbevo.sdk.display.chart.vecmath.Vector3;

public class HorizontalLine extends Drawable {
    public HorizontalLine(MeshFactory factory, Style style, float offset) {
        super (factory.createHorizontalLine(2), style, new Vector3(-1, offset, 0));
    }
}
