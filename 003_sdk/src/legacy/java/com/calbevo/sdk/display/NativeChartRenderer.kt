/*
 * Draws a scrolling chart with OpenGL ES: a grid plus two waveforms, one for ECG and one for
 * respiration, each fed from its own SampleBuffer. Callers push raw samples through the add
 * methods and call update() to rescale them into the buffers. On each frame, every WaveformSeries
 * reads its buffer, the scene advances by the elapsed time, and the renderer draws it.
 * onSurfaceCreated must run before any frame is drawn, since it builds the shader programs and the
 * scene.
 */
package com.calbevo.sdk.display

import android.content.res.AssetManager
import android.opengl.GLES10
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.support.annotation.Keep
import com.calbevo.sdk.display.chart.HorizontalLine
import com.calbevo.sdk.display.chart.MeshFactory
import com.calbevo.sdk.display.chart.Renderer
import com.calbevo.sdk.display.chart.Scene
import com.calbevo.sdk.display.chart.ShaderLoader
import com.calbevo.sdk.display.chart.Style
import com.calbevo.sdk.display.chart.VerticalLine
import com.calbevo.sdk.display.chart.vecmath.Vector4
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

@Suppress("unused")
class NativeChartRenderer @Keep constructor(assetManager: AssetManager) : GLSurfaceView.Renderer {

    private val shaders = ShaderLoader(assetManager)
    private val renderer = Renderer()
    private val scene = Scene()
    private val factory = MeshFactory()
    /**
     * Program handles stay 0 until onSurfaceCreated links the shaders.
     */
    private var basicProgram = 0
    private var streamingProgram = 0
    private var lastFrameTime: Long = 0

    /**
     * The WaveformSeries built below holds these same buffers, so samples added here reach the
     * chart with no other hand-off.
     */
    private val ecgBuffer = SampleBuffer()
    private val respBuffer = SampleBuffer()

    override fun onSurfaceCreated(gl10: GL10, eglConfig: EGLConfig) {
        // A recreated context builds the scene anew, so objects of the earlier one are dropped.
        scene.drawables.clear()

        // Standard alpha blending: the output is source times alpha plus destination times one
        // minus alpha.
        GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA)
        GLES10.glEnable(GLES10.GL_BLEND)
        GLES10.glEnable(GLES10.GL_LINE_SMOOTH)
        GLES10.glHint(GLES10.GL_LINE_SMOOTH_HINT, GLES10.GL_NICEST)
        GLES10.glLineWidth(4f)

        // Both programs must exist before the styles below, because each Style takes a program
        // handle. A new context needs new handles, so they are built again each time.
        streamingProgram =
            shaders.createProgram("StreamingVert.glsl", "StreamingFrag.glsl")
        basicProgram =
            shaders.createProgram("BasicVert.glsl", "BasicFrag.glsl")

        // Grid styles use the basic program, and the waveform styles use the streaming one.
        val subtleGrayStyle = Style(Vector4(0.1f, 0.1f, 0.1f, 1.0f), basicProgram)
        val grayStyle = Style(Vector4(0.4f, 0.4f, 0.4f, 1.0f), basicProgram)
        val greenStyle = Style(Vector4(0.0f, 1.0f, 0.0f, 1.0f), streamingProgram)
        val yellowStyle = Style(Vector4(1f, 1f, 0f, 1.0f), streamingProgram)

        // Grid lines first, then the ECG and respiration waveforms
        scene.addDrawable(HorizontalLine(factory, subtleGrayStyle, 0.75f))
        scene.addDrawable(HorizontalLine(factory, grayStyle, 0.5f))
        scene.addDrawable(HorizontalLine(factory, subtleGrayStyle, 0.25f))
        scene.addDrawable(HorizontalLine(factory, subtleGrayStyle, -0.25f))
        scene.addDrawable(HorizontalLine(factory, grayStyle, -0.5f))
        scene.addDrawable(HorizontalLine(factory, subtleGrayStyle, -0.75f))
        scene.addDrawable(VerticalLine(factory, subtleGrayStyle, 0.75f))
        scene.addDrawable(VerticalLine(factory, subtleGrayStyle, 0.5f))
        scene.addDrawable(VerticalLine(factory, subtleGrayStyle, 0.25f))
        scene.addDrawable(VerticalLine(factory, subtleGrayStyle, -0.25f))
        scene.addDrawable(VerticalLine(factory, subtleGrayStyle, -0.5f))
        scene.addDrawable(VerticalLine(factory, subtleGrayStyle, -0.75f))
        scene.addDrawable(HorizontalLine(factory, subtleGrayStyle, 0.00f))
        scene.addDrawable(VerticalLine(factory, grayStyle, 0.0f))
        // The 200 points match SampleBuffer's bufferSize of 200.
        scene.addDrawable(
            WaveformSeries(
                factory,
                greenStyle,
                200,
                0.5f,
                ecgBuffer
            )
        )
        scene.addDrawable(
            WaveformSeries(
                factory,
                yellowStyle,
                200,
                -0.5f,
                respBuffer
            )
        )

        // The surface is cleared to fully transparent black.
        GLES10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        // Without this reset, the first frame's dt would span from an old or zero time instead of
        // from surface creation.
        lastFrameTime = System.nanoTime()
    }

    /**
     * Buffers only receive new values here: addSample stores samples but does not write them, so
     * the chart changes only after update().
     */
    @Keep
    fun update() {
        ecgBuffer.normalize()
        respBuffer.normalize()
    }

    @Keep
    fun addECGSample(ecgSample: Float) {
        // Only every tenth call keeps its value (see SampleBuffer.addSample).
        ecgBuffer.addSample(ecgSample)
    }

    @Keep
    fun addRespirationSample(respirationSample: Float) {
        respBuffer.addSample(respirationSample)
    }

    @Keep
    fun clearDataSources() {
        ecgBuffer.clear()
        respBuffer.clear()
    }

    override fun onSurfaceChanged(gl10: GL10, width: Int, height: Int) {
        // The viewport covers the whole surface at its new size.
        GLES10.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl10: GL10) {
        // Get the timing params
        val currentFrameTime = System.nanoTime()
        // Converts nanoseconds to seconds. For example, 16,666,667 ns gives about 0.0167 s.
        val dt = (currentFrameTime - lastFrameTime) / 1e9
        lastFrameTime = currentFrameTime

        // Update the scene
        scene.update(dt)

        // Clear and rerender the scene
        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT)
        renderer.drawScene(scene)

        // Check for errors:
        val error = GLES20.glGetError()
        // glGetError returns one error flag per call, so at most one error is printed per frame.
        if (error != GLES10.GL_NO_ERROR) {
            // %4X pads the hex code to a width of four with spaces.
            println("GL error: " + String.format("0x%4X", error))
        }
    }
}
