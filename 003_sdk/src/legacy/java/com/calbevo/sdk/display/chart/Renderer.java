/*
 * Draws each Drawable of a Scene with GLES20, caching the current program and the last uploaded
 * uniform values so that an unchanged color, position or scale is not sent again. For each
 * drawable it selects the style's program, copies color, position and scale into staging vectors,
 * binds every mesh buffer to the vertex attribute with the same index, uploads the uniforms and
 * calls glDrawArrays, and then runs the drawable's own render hook. A program switch marks all
 * uniforms dirty, because uniform values are stored per program.
 */
package com.calbevo.sdk.display.chart;

import android.opengl.GLES20;

import com.calbevo.sdk.display.chart.vecmath.Vector3;
import com.calbevo.sdk.display.chart.vecmath.Vector4;

public class Renderer {
	private int program;
	/**
	 * True after construction and after a program change, which forces the next applyUniforms to
	 * upload all three uniforms.
	 */
	private boolean uniformsDirty;

	// last uploaded uniform values, to skip redundant updates
	private Vector4 lastColor;
	private Vector3 lastPosition;
	private Vector3 lastScale;

	// values set by the setters
	private Vector4 color;
	private Vector3 position;
	private Vector3 scale;

	public Renderer() {
		program = 0;
		uniformsDirty = true;

        lastColor = new Vector4(0, 0, 0, 0);
        lastPosition = new Vector3(0, 0, 0);
        lastScale = new Vector3(0, 0, 0);
        color = new Vector4(0, 0, 0, 0);
		position = new Vector3(0, 0, 0);
		scale = new Vector3(0, 0, 0);
	}

	/**
	 * Calls glUseProgram only when the handle differs from the cached one.
	 */
	private void useProgram(int newProgram) {
        if (program != newProgram) {
            program = newProgram;
            GLES20.glUseProgram(newProgram);
            uniformsDirty = true;
        }
	}

	private void setUniformVec3(int uniformIndex, Vector3 value, Vector3 last) {
		if (uniformsDirty || !value.equals(last)) {
			last.copy(value);
			GLES20.glUniform3f(uniformIndex, value.getX(), value.getY(), value.getZ());
		}
	}

	private void setUniformColor(int uniformIndex, Vector4 color, Vector4 last) {
		if (uniformsDirty || !color.equals(last)) {
			last.copy(color);
			GLES20.glUniform4f(uniformIndex, color.getX(), color.getY(), color.getZ(), color.getW());
		}
	}

    /**
     * Locations are looked up by name on every draw, so the program must declare u_color,
     * u_modelPosition and u_modelScale; a missing name gives location -1, and GL ignores uploads
     * to it.
     */
    private void applyUniforms() {
        setUniformColor(GLES20.glGetUniformLocation(program, "u_color"), color, lastColor);
        setUniformVec3(GLES20.glGetUniformLocation(program, "u_modelPosition"), position, lastPosition);
        setUniformVec3(GLES20.glGetUniformLocation(program, "u_modelScale"), scale, lastScale);
        uniformsDirty = false;
    }

    private void setColor(Vector4 newColor) {
	    color.copy(newColor);
    }

    private void setPosition(Vector3 newPosition) {
	    position.copy(newPosition);
    }

    private void setScale(Vector3 newScale) {
	    scale.copy(newScale);
    }

    private void drawMesh(Mesh mesh) {
        // bind all buffers to the vertex shader
        for (int i = 0; i < mesh.getBufferCount(); i++) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.getBuffer(i));
            GLES20.glEnableVertexAttribArray(i);
            // Stride is the component count times 4 bytes, for example 12 for xyz positions and 4
            // for the single chart value.
            GLES20.glVertexAttribPointer(i, mesh.getComponentCount(i),
                    GLES20.GL_FLOAT, false, mesh.getComponentCount(i) * 4, 0);
        }

        applyUniforms();

        // draw
        GLES20.glDrawArrays(mesh.getMode(), 0, mesh.getCount());
    }

    public void drawScene(Scene scene) {
        for (Drawable obj : scene.getDrawables()) {
            drawDrawable(obj);
        }
    }

    private void drawDrawable(Drawable obj) {
        Style style = obj.getStyle();
        Mesh mesh = obj.getMesh();

        useProgram(style.getProgram());
        setColor(style.getColor());
        setPosition(obj.getPosition());
        setScale(obj.getScale());

        drawMesh(mesh);
        // render runs after the mesh is drawn, so a subclass can draw more on top with the same
        // renderer.
        obj.render(this);
    }
}
