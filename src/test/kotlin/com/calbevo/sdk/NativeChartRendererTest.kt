/*
 * Drives NativeChartRenderer through surface creation, resize, sample input, update and drawing.
 * It uses a GL10 proxy whose every call returns null. The test checks which shader files load and
 * in what order, how ECG samples are thinned and scaled, that clearing resets the series, and that
 * a recreated surface does not duplicate the scene. Private fields are read by reflection.
 */
package com.calbevo.sdk

import com.calbevo.sdk.display.NativeChartRenderer
import com.calbevo.sdk.display.SampleSeries
import com.calbevo.sdk.display.graphics.Scene
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeChartRendererTest {
    private val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    /**
     * Reads a private SampleSeries field by name from the renderer.
     */
    private fun NativeChartRenderer.series(name: String): SampleSeries =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as SampleSeries

    /**
     * Reads the first count floats by absolute index, so the buffer's position does not matter.
     */
    private fun SampleSeries.values(count: Int) = (0 until count).map { buffer.get(it) }

    @Test
    fun rendererLoadsShadersAndScalesSamples() {
        val renderer = NativeChartRenderer(application.assets)
        val output = ByteArrayOutputStream()
        val console = System.out
        // Shader loading is seen only through the lines printed to standard output, so those lines
        // are captured here.
        System.setOut(PrintStream(output, true))
        try {
            renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        } finally {
            System.setOut(console)
        }
        val loaded = output.toString().lines().filter { it.startsWith("Loaded shader file: ") }.map { it.substringAfter(": ") }
        assertEquals(listOf("StreamingVert", "StreamingFrag", "BasicVert", "BasicFrag").map { "Shaders/$it.glsl" }, loaded)
        renderer.onSurfaceChanged(gl, 640, 480)

        // Every tenth sample is kept, the last 200 of them: 20..2010 of 1..2015, mapped onto -1..1.
        for (i in 1..2015) renderer.addECGSample(i.toFloat())
        repeat(20) { renderer.addRespirationSample(5f) }
        renderer.update()
        renderer.onDrawFrame(gl)
        val ecg = renderer.series("ecgSeries")
        // Kept values run 20, 30 … 2010. Index 100 holds 20 + 100 × 10 = 1020, which maps to (1020
        // − 20) × 2 / 1990 − 1.
        assertEquals(listOf(-1f, (1020f - 20f) * 2f / 1990f - 1f, 1f), listOf(ecg.buffer.get(0), ecg.buffer.get(100), ecg.buffer.get(199)))
        // A flat series of fives maps to -1.
        assertEquals(listOf(-1f, -1f), renderer.series("respirationSeries").values(2))

        renderer.clearDataSources()
        repeat(10) { renderer.addECGSample(3f) }
        repeat(10) { renderer.addECGSample(7f) }
        renderer.update()
        // Twenty samples keep only two, 3 and 7, which map to -1 and 1. The third slot reads 0.
        assertEquals(listOf(-1f, 1f, 0f), ecg.values(3))

        // A recreated GL context builds the scene anew instead of adding a second one.
        val scene = renderer.javaClass.getDeclaredField("scene").apply { isAccessible = true }.get(renderer) as Scene
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        // After the second onSurfaceCreated the same scene object still holds 16 objects.
        assertEquals(16, scene.objects.size)
    }
}
