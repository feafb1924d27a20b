/*
 * Draws every shape of a scene while skipping redundant GL state changes. The program switches
 * only when a style's program differs, and color, position and scale are uploaded only when they
 * differ from cached copies. The caches persist across draws, so they assume no other code changes
 * the current program or these uniforms.
 */
package com.calbevo.sdk.display.graphics;

import android.opengl.GLES20;

import com.calbevo.sdk.display.math.Vector3;
import com.calbevo.sdk.display.math.Vector4;

public class ShapeRenderer {
    private int program = 0;
    /**
     * This stays true until the first upload and after each program switch, because uniform values
     * belong to each program and the caches no longer match what GL holds.
     */
    private boolean uniformsDirty = true;

    private Vector4 colorCache = new Vector4(0, 0, 0, 0);
    private Vector3 positionCache = new Vector3(0, 0, 0);
    private Vector3 scaleCache = new Vector3(0, 0, 0);

    private Vector4 colorValue = new Vector4(0, 0, 0, 0);
    private Vector3 positionValue = new Vector3(0, 0, 0);
    private Vector3 scaleValue = new Vector3(0, 0, 0);


    private void useProgram(int p) {
        if (program != p) {
            program = p;

            GLES20.glUseProgram(p);

            uniformsDirty = true;
        }
    }

    private void uploadVec3(int loc, Vector3 value, Vector3 previousValue) {
        // The cache is updated before the upload so the next equal value is skipped, and two
        // shapes with the same color under one program upload u_color once.
        if (uniformsDirty || !value.equals(previousValue)) {
            previousValue.copyFrom(value);
            GLES20.glUniform3f(loc, value.getX(), value.getY(), value.getZ());
        }
    }

    private void uploadVec4(int loc, Vector4 value, Vector4 previousValue) {
        if (uniformsDirty || !value.equals(previousValue)) {
            previousValue.copyFrom(value);
            GLES20.glUniform4f(loc, value.getX(), value.getY(), value.getZ(), value.getW());
        }
    }

    private void applyUniforms() {
        uploadVec4(GLES20.glGetUniformLocation(program, "u_color"),
                colorValue, colorCache);

        uploadVec3(GLES20.glGetUniformLocation(program, "u_modelPosition"),
                positionValue, positionCache);

        uploadVec3(GLES20.glGetUniformLocation(program, "u_modelScale"),
                scaleValue, scaleCache);

        uniformsDirty = false;
    }

    private void setColor(Vector4 pColor) {
        colorValue.copyFrom(pColor);
    }

    private void setPosition(Vector3 pPosition) {
        positionValue.copyFrom(pPosition);
    }

    private void setScale(Vector3 pScale) {
        scaleValue.copyFrom(pScale);
    }

    // Render mesh data using given parameters
    private void drawMesh(MeshData meshData) {
        for (int i = 0; i < meshData.getBufferCount(); i ++){
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, meshData.getBufferId(i));
            GLES20.glEnableVertexAttribArray(i);
            // The stride is the size times 4 bytes, giving 12 for a 3-float position buffer and 4
            // for a 1-float value buffer. Attribute i matches the locations bound in ShaderLoader.
            GLES20.glVertexAttribPointer(i, meshData.getAttribSize(i), GLES20.GL_FLOAT, false, meshData.getAttribSize(i) * (Float.SIZE / 8), 0);
        }

        // This runs after useProgram in drawShape because glUniform writes to the current program.
        applyUniforms();
        GLES20.glDrawArrays(meshData.getDrawMode(), 0, meshData.getCount());
    }

    private void drawShape(Shape shape) {
        RenderStyle currentRenderStyle = shape.getStyle();

        useProgram(currentRenderStyle.getProgram());

        setColor(currentRenderStyle.getColor());
        setPosition(shape.getPosition());
        setScale(shape.getScale());

        drawMesh(shape.getMesh());

        shape.onRender(this);
    }

    public void draw(Scene scene) {
        for (Shape shape: scene.getObjects()) {
            drawShape(shape);
        }
    }
}
