/*
 * Supplies the float data that a series uploads each frame, or null if there is none.
 */
package com.calbevo.sdk.display

import java.nio.FloatBuffer

interface DataSource {
    val buffer: FloatBuffer?
}
