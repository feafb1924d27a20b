/*
 * Mutable three-float vector that can be overwritten in place, from three values or another
 * vector.
 */
package com.calbevo.sdk.display.math

data class Vector3(var x: Float, var y: Float, var z: Float) {
    fun set(x: Float, y: Float, z: Float) {
        this.x = x
        this.y = y
        this.z = z
    }

    fun copyFrom(other: Vector3) = set(other.x, other.y, other.z)
}
