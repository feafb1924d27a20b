/*
 * Renders a chart with OpenGL ES: a fixed grid plus two scrolling lines, one for ECG samples and
 * one for respiration samples. Samples enter through addECGSample and addRespirationSample into
 * two SampleSeries, and update rescales them into each series buffer. onDrawFrame then calls
 * Scene.update, whose DataLine objects upload those buffers, and clears and draws the scene.
 * onSurfaceCreated must run before any frame, since it builds the shader programs and the whole
 * scene. The series live in the renderer, not in the scene, so their samples outlast a recreated
 * GL context.
 */
package com.calbevo.sdk.display

import android.content.res.AssetManager
import android.opengl.GLES10
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import androidx.annotation.Keep
import com.calbevo.sdk.display.graphics.ChartFactory
import com.calbevo.sdk.display.graphics.HorizontalLineShape
import com.calbevo.sdk.display.graphics.RenderStyle
import com.calbevo.sdk.display.graphics.Scene
import com.calbevo.sdk.display.graphics.ShaderLoader
import com.calbevo.sdk.display.graphics.ShapeRenderer
import com.calbevo.sdk.display.graphics.VerticalLineShape
import com.calbevo.sdk.display.math.Vector4
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class NativeChartRenderer @Keep constructor(assetManager: AssetManager) :
    GLSurfaceView.Renderer {

    private val shaderLoader = ShaderLoader(assetManager)
    private val sceneRenderer = ShapeRenderer()
    private val scene = Scene()
    private val objectFactory = ChartFactory()

    /**
     * Program ids stay 0 until onSurfaceCreated loads the shaders, and each new context reloads
     * them.
     */
    private var basicProgram: Int = 0
    private var streamingProgram: Int = 0
    private var lastFrameTime = 0L

    private val ecgSeries = SampleSeries()
    private val respirationSeries = SampleSeries()

    /**
     * Runs on the GL thread whenever a context is created, so programs and scene objects are built
     * here and not in the constructor; objects of an earlier context are dropped first.
     */
    override fun onSurfaceCreated(gl10: GL10, eglConfig: EGLConfig) {
        scene.objects.clear()

        GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA)
        GLES10.glEnable(GLES10.GL_BLEND)
        GLES10.glEnable(GLES10.GL_LINE_SMOOTH)
        GLES10.glHint(GLES10.GL_LINE_SMOOTH_HINT, GLES10.GL_NICEST)

        GLES10.glLineWidth(4f)

        streamingProgram = shaderLoader.loadProgram("StreamingVert.glsl", "StreamingFrag.glsl")
        basicProgram = shaderLoader.loadProgram("BasicVert.glsl", "BasicFrag.glsl")

        // Minor grid lines use a dark grey and major lines a lighter grey; the grid uses the basic
        // program, while both data colours use the streaming program.
        val minorGridMaterial = RenderStyle(Vector4(0.1f, 0.1f, 0.1f, 1.0f), basicProgram)

        val majorGridMaterial = RenderStyle(
            Vector4(0.4f, 0.4f, 0.4f, 1.0f),
            basicProgram
        )
        val ecgMaterial = RenderStyle(Vector4(0.0f, 1.0f, 0.0f, 1.0f), streamingProgram)
        val respirationMaterial = RenderStyle(Vector4(1.0f, 1.0f, 0.0f, 1.0f), streamingProgram)

        // Horizontal grid lines sit at ±0.25, ±0.5 and ±0.75, and only the ±0.5 lines are major;
        // those match the offsets given to the two data lines below.
        scene.addObject(
            HorizontalLineShape(
                objectFactory,
                minorGridMaterial,
                0.75f
            )
        )
        scene.addObject(
            HorizontalLineShape(
                objectFactory,
                majorGridMaterial,
                0.5f
            )
        )
        scene.addObject(
            HorizontalLineShape(
                objectFactory,
                minorGridMaterial,
                0.25f
            )
        )
        scene.addObject(
            HorizontalLineShape(
                objectFactory,
                minorGridMaterial,
                -0.25f
            )
        )
        scene.addObject(
            HorizontalLineShape(
                objectFactory,
                majorGridMaterial,
                -0.5f
            )
        )
        scene.addObject(
            HorizontalLineShape(
                objectFactory,
                minorGridMaterial,
                -0.75f
            )
        )

        // Vertical grid lines sit at the same six positions, all of them minor.
        scene.addObject(
            VerticalLineShape(
                objectFactory,
                minorGridMaterial,
                0.75f
            )
        )
        scene.addObject(
            VerticalLineShape(
                objectFactory,
                minorGridMaterial,
                0.5f
            )
        )
        scene.addObject(
            VerticalLineShape(
                objectFactory,
                minorGridMaterial,
                0.25f
            )
        )
        scene.addObject(
            VerticalLineShape(
                objectFactory,
                minorGridMaterial,
                -0.25f
            )
        )
        scene.addObject(
            VerticalLineShape(
                objectFactory,
                minorGridMaterial,
                -0.5f
            )
        )
        scene.addObject(
            VerticalLineShape(
                objectFactory,
                minorGridMaterial,
                -0.75f
            )
        )

        // Centre lines: the horizontal one at 0 is minor, and the vertical one at 0 is major.
        scene.addObject(
            HorizontalLineShape(
                objectFactory,
                minorGridMaterial,
                0.0f
            )
        )
        scene.addObject(
            VerticalLineShape(
                objectFactory,
                majorGridMaterial,
                0.0f
            )
        )
        // 200 points matches the 200 values a SampleSeries buffer holds. The offset becomes the y
        // of the shape position, so the ECG line sits on the +0.5 major line and the respiration
        // line on -0.5.
        scene.addObject(
            DataLine(
                objectFactory,
                ecgMaterial,
                200,
                0.5f,
                ecgSeries
            )
        )
        scene.addObject(
            DataLine(
                objectFactory,
                respirationMaterial,
                200,
                -0.5f,
                respirationSeries
            )
        )

        // Resetting lastFrameTime here keeps the setup time out of the first frame's deltaTime.
        GLES10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        lastFrameTime = System.nanoTime()
    }

    /**
     * Rescales the latest samples of both series into their buffers; without this call, frames
     * keep uploading the old buffer contents.
     */
    @Keep
    fun update() {
        ecgSeries.fillBuffer()
        respirationSeries.fillBuffer()
    }

    @Keep
    fun addECGSample(ecgSample: Float) {
        ecgSeries.addSample(ecgSample)
    }

    @Keep
    fun addRespirationSample(respirationSample: Float) {
        respirationSeries.addSample(respirationSample)
    }

    /**
     * Empties both series and zeroes their buffers, so the next uploads draw all-zero values until
     * new samples are rescaled in.
     */
    @Keep
    fun clearDataSources() {
        ecgSeries.clear()
        respirationSeries.clear()
    }

    override fun onSurfaceChanged(gl10: GL10, width: Int, height: Int) {
        GLES10.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl10: GL10) {
        val nanoTime = System.nanoTime()
        // Converts nanoseconds to seconds: 16,666,667 ns between frames gives about 0.0167.
        val deltaTime = (nanoTime - lastFrameTime) / 1e9

        lastFrameTime = nanoTime

        // Updating first lets each DataLine upload its buffer before the draw uses it.
        scene.update(deltaTime)

        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT)

        sceneRenderer.draw(scene)

        // Reports any error left after this frame's GL calls; the error is only printed, and
        // drawing goes on.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            println("GL error: " + String.format("0x%4X", error))
        }
    }
}
