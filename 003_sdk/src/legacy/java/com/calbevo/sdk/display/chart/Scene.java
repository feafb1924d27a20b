/*
 * Holds Drawables in insertion order; Renderer.drawScene draws them in that order, and update
 * passes the frame's time step to each one.
 */
package com.calbevo.sdk.display.chart;

import java.util.ArrayList;
import java.util.List;

public class Scene {
    List<Drawable> objects;

    public Scene() {
        objects = new ArrayList<Drawable>();
    }

    public void addDrawable(Drawable drawable) {
        objects.add(drawable);
    }

    public List<Drawable> getDrawables() {
        return  objects;
    }

    public void update(double deltaTime) {
        for (Drawable obj: objects) {
            obj.update(deltaTime);
        }
    }
}
