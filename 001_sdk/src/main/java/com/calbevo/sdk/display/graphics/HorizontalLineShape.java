/*
 * Shape holding a length-2 line along x, positioned at (-1, s, 0), with s as its height.
 */
package com.calbevo.sdk.display.graphics;

import com.calbevo.sdk.display.math.Vector3;

public class HorizontalLineShape extends Shape {
    public HorizontalLineShape(ChartFactory chartFactory, RenderStyle style, float s) {
        super(chartFactory.createHorizontalLine(2.0f), style, new Vector3(-1, s, 0));
    }
}
