package com.calbevo.sdk.display.graphics

/**
 * Holds the shapes of a chart and updates them each frame.
 */
class Scene {
    val objects = mutableListOf<Shape>()

    fun addObject(shape: Shape) {
        objects.add(shape)
    }

    /**
     * deltaTime is in seconds; each shape is updated in the order it was added.
     */
    fun update(deltaTime: Double) {
        for (shape in objects)
            shape.update(deltaTime)
    }
}
