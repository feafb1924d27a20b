/*
 * Expects PositionDetector(5) to give 0.0 for the first four samples, then 0.5 for 5.0, which is
 * (5 − 2) / (8 − 2).
 */
package com.calbevo.sdk.algorithms

import org.junit.Assert.assertEquals
import org.junit.Test

class PositionDetectorTest {
    @Test
    fun fifthSampleIsPlacedBetweenTheBufferedMinAndMax() {
        val detector = PositionDetector(5)
        val outputs = listOf(2.0, 4.0, 6.0, 8.0, 5.0).map { detector.processSample(it) }
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0, 0.5), outputs)
    }
}
