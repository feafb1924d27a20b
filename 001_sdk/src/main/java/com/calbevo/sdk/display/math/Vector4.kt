/*
 * Mutable four-float vector whose copyFrom overwrites all four components in place.
 */
package com.calbevo.sdk.display.math

data class Vector4(var x: Float, var y: Float, var z: Float, var w: Float) {
    fun copyFrom(other: Vector4) {
        x = other.x
        y = other.y
        z = other.z
        w = other.w
    }
}
